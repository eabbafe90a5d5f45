package dialog

typealias InfoDialogFragment = dialogs.InfoDialogFragment
