package app.util

/** Number forms used by the report pages (util.NumberUtils). */
typealias NumberUtils = util.NumberUtils
