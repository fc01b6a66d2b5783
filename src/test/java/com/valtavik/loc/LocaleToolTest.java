/*
 * Checks how LocaleTool maps the JVM default locale to its language types, changing the default
 * for each case and putting it back after each test.
 */
package com.valtavik.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** LocaleTool's language types, which follow the default locale as it changes. */
public class LocaleToolTest {
	/**
	 * JUnit builds a new instance for each test, so this holds the default as it was before that
	 * test ran.
	 */
	private final Locale before = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(before);
	}

	private static int typeFor(String p_language) {
		Locale.setDefault(new Locale(p_language));
		return LocaleTool.LangType();
	}

	@Test
	public void languageTypes() {
		assertEquals(LocaleTool.LT_ENGLISH, typeFor("en"));
		assertEquals(LocaleTool.LT_INDO, typeFor("in"));
		assertEquals(LocaleTool.LT_INDO, typeFor("id"));
		assertEquals(LocaleTool.LT_THAI, typeFor("th"));
		assertEquals(LocaleTool.LT_VIET, typeFor("vi"));
		// A language outside the mapped set gives -1.
		assertEquals(-1, typeFor("ja"));
	}

	@Test
	public void englishIsNotCountedAsSupported() {
		Locale.setDefault(Locale.US);
		assertTrue(LocaleTool.IsEnglish());
		// English is recognised but not reported as a supported language.
		assertFalse(LocaleTool.IsSupportedLang());
		Locale.setDefault(new Locale("vi", "VN"));
		assertFalse(LocaleTool.IsEnglish());
		assertTrue(LocaleTool.IsSupportedLang());
		assertEquals(new Locale("vi", "VN"), LocaleTool.Locale());
	}
}
