package app.common

/** loader.TagHelper under the name some dialogs import. */
typealias TagHelper = loader.TagHelper
