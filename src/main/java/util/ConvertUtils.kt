package util

/** The conversions under the name some screens import. */
typealias ConvertUtils = app.util.ConvertUtils
