// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), which cannot load here. It
// hands every call on to android.database.sqlite; a password is accepted but not used for
// encryption.
package net.zetetic.database.sqlcipher

/**
 * Stand-in type: only passed around as a nullable constructor argument.
 */
interface SQLiteDatabaseHook
