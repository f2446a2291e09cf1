/*
 * Signals an expired member session as a distinct IllegalStateException subtype.
 */
package ink.sandu.rili.data

class MemberSessionExpiredException(message: String) : IllegalStateException(message)
