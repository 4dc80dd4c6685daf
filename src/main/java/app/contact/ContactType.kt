/*
 * Whether a bound identity is a phone number or an email.
 */
package app.contact

enum class ContactType { PHONE, EMAIL }
