/*
 * Tests StringUtils' regex extraction and ThreadLocalRegister. The second test checks that
 * attributes are kept per thread: a value set on the test thread is not visible on another thread,
 * and destroy clears it.
 */
package com.obdenix.spirit.um.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.Test;

public class UtilTest {

	@Test
	public void extractAllAndFirst() {
		// extractAll returns each match in order with its braces, because the pattern matches the
		// whole token.
		assertArrayEquals(new String[] { "{u1}", "{u22}" }, StringUtils.extractAll("a{u1}b{u22}c", "\\{\\w+\\}"));
		// When nothing matches, extractAll returns an empty array but extractFirst returns null.
		assertArrayEquals(new String[0], StringUtils.extractAll("abc", "\\d+"));
		assertEquals("12", StringUtils.extractFirst("x12y345", "\\d+"));
		assertNull(StringUtils.extractFirst("xy", "\\d+"));
	}

	@Test
	public void threadLocalRegisterKeepsAttributesPerThreadUntilDestroy() throws Exception {
		ThreadLocalRegister.setAttribute("user", "u1");
		// A fresh single-thread executor runs the lookup on a new thread, which must see no value
		// for the key set above.
		ExecutorService other = Executors.newSingleThreadExecutor();
		Object seenByOther = other.submit(new Callable<Object>() {
			public Object call() {
				return ThreadLocalRegister.getAttribute("user");
			}
		}).get(5, TimeUnit.SECONDS);
		other.shutdown();
		assertNull(seenByOther);
		assertEquals("u1", ThreadLocalRegister.getAttribute("user"));
		// destroy empties this thread's attributes, so both the value and the name set come back
		// empty.
		ThreadLocalRegister.destroy();
		assertNull(ThreadLocalRegister.getAttribute("user"));
		assertEquals(0, ThreadLocalRegister.getAttributeNames().size());
	}
}
