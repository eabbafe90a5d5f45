package util

const val RC_ERROR = 2
const val RC_EXIT_SUCCESS = 3

typealias ResultCodes = utils.ResultCodes
typealias CountryCodeHelper = utils.CountryCodeHelper
typealias DialogManager = utils.DialogManager
typealias FontUtils = utils.ButtonStyler
typealias FontStyle = utils.FontStyle
