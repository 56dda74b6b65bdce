package app.core

/**
 * Called with the saved messaging token, which may be null, when a new user id is generated.
 */
typealias TokenRegisteredCallback = (String?) -> Unit
