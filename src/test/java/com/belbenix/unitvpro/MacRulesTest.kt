/*
 * Unit tests for MacCheckFlexibleParser and MacResponse, with no Android or stub setup. parse
 * turns raw panel text into a MacResponse or null. resolvedCredentialRows and
 * flattenedMacCredentials turn that response into (dns, user, password) rows, given a fallback DNS
 * for rows without one.
 */
package com.belbenix.unitvpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the panel's MAC answers are read and turned into accounts. */
class MacRulesTest {

    @Test
    fun parserReadsListsUnderAnyAliasAndRootCredentials() {
        // "sim", "perfis", "usuario", "senha" and "servidor" are read like their English keys. The
        // root username and password become an extra row under the default DNS.
        val nested = MacCheckFlexibleParser.parse(
            """{"active":"sim","perfis":[{"usuario":"a","senha":"1","servidor":"http://x"}],"username":"b","password":"2"}"""
        )!!
        assertTrue(nested.active)
        val rows = nested.resolvedCredentialRows("http://default")
        assertTrue(Triple("http://x", "a", "1") in rows)
        assertTrue(Triple("http://default", "b", "2") in rows)
    }

    @Test
    fun profilesRowsTakeTheRootDnsOnceAndWithoutAnyDnsAreDropped() {
        // The root dns fills the row that lacks one, and a row with its own dns keeps it.
        val withRoot = MacCheckFlexibleParser.parse(
            """{"dns":"http://root","profiles":[{"username":"a","password":"1"},{"username":"b","password":"2","dns":"http://x"}]}"""
        )!!
        assertEquals(listOf("a@http://root", "b@http://x"), withRoot.lists!!.map { "${it.username}@${it.dns}" })
        // With no dns anywhere, no row survives, even when a default is passed.
        val noDns = MacCheckFlexibleParser.parse("""{"profiles":[{"username":"a","password":"1"}]}""")!!
        assertTrue(noDns.resolvedCredentialRows("http://default").isEmpty())
    }

    @Test
    fun parserReadsARootArrayAsActiveAccounts() {
        // A bare array counts as an active answer, and its rows carry their own dns with a null
        // default.
        val arr = MacCheckFlexibleParser.parse("""[{"user":"u","pass":"p","dns":"http://h"}]""")!!
        assertTrue(arr.active)
        assertEquals(listOf(Triple("http://h", "u", "p")), arr.resolvedCredentialRows(null))
    }

    @Test
    fun parserKeepsAnInactiveAnswerWithItsMessageAndRejectsErrorsAndJunk() {
        // An inactive answer is kept with its message. A set "error" gives null, while false or
        // null errors do not block. Blank or non-JSON text gives null.
        val waiting = MacCheckFlexibleParser.parse("""{"active":false,"message":"Aguarde"}""")!!
        assertFalse(waiting.active)
        assertEquals("Aguarde", waiting.message)
        assertNull(MacCheckFlexibleParser.parse("""{"error":"bloqueado"}"""))
        val ok = MacCheckFlexibleParser.parse("""{"error":false,"active":true,"username":"u","password":"p","dns":"http://h"}""")!!
        assertEquals(listOf(Triple("http://h", "u", "p")), ok.resolvedCredentialRows(null))
        assertTrue(MacCheckFlexibleParser.parse("""{"error":null,"username":"u","password":"p"}""")!!.active)
        assertNull(MacCheckFlexibleParser.parse("   "))
        assertNull(MacCheckFlexibleParser.parse("<html>"))
    }

    @Test
    fun flatteningDropsIncompleteRowsAndMergesDuplicatesOfTheRootAccount() {
        // Row "u"/"p" repeats the root account and is merged into it, keeping the root dns. Row
        // "v" has an empty password and is dropped. Row "w" has its dns trimmed.
        val response = MacResponse(
            active = true, username = "u", password = "p", dns = "http://root",
            lists = listOf(
                MacCredentialItem("u", "p", null, "Sala"),
                MacCredentialItem("v", "", "http://other", null),
                MacCredentialItem("w", "q", " http://other ", null),
            )
        )
        val flat = response.flattenedMacCredentials("http://default")
        assertEquals(listOf("u@http://root", "w@http://other"), flat.map { "${it.username}@${it.dns}" })
    }

    @Test
    fun rowsWithoutAnyDnsAreDroppedWhenThereIsNoDefault() {
        // A row without dns is dropped when the default is null, and kept when a default is given.
        val response = MacResponse(active = true, lists = listOf(MacCredentialItem("u", "p", null, null)))
        assertTrue(response.flattenedMacCredentials(null).isEmpty())
        assertEquals(1, response.flattenedMacCredentials("http://d").size)
    }
}
