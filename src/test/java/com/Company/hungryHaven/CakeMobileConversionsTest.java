/*
 * Runs CakeMobileConversions tasks under Robolectric against a local ConversionServer that is
 * started on a free port before each test and stopped after it. Each test builds tasks aimed at
 * that server, waits for them, and compares the queries the server recorded. The stored request ID
 * and the record of a sent install conversion outlive a single task instance, so later instances
 * in one test see what earlier ones left.
 */
package com.Company.hungryHaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class CakeMobileConversionsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// The list is static, so without clearing it, queries from an earlier test would shift the
		// indexes that received() reads.
		ConversionServer.conversions.clear();
		// Port 0 lets the system choose a free port, and the port actually bound is read back to
		// build base.
		server = ConversionServer.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private CakeMobileConversions conversions() {
		return new CakeMobileConversions(base + "/p.ashx?o=3670&t=&ip=", context);
	}

	/** The i-th conversion the server received, its looked-up IP left out. */
	private String received(int i) {
		return ConversionServer.conversions.get(i).replaceFirst("ip=[0-9.:]*", "ip=");
	}

	private static String sent(CakeMobileConversions task) throws Exception {
		// Blocks until the task's background work returns its result, and throws TimeoutException
		// if it takes longer than 10 seconds.
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void installConversionIsSentOnceWithKeysAndStoresTheAnsweredId() throws Exception {
		CakeMobileConversions first = conversions();
		// The query expected below shows the spaces removed, inside the key as well as around it:
		// " key 1 " is sent as k=key1.
		first.addConversionKey(" key 1 ");
		first.addConversionKey("key2");
		first.sendInstallConversion();
		String response = sent(first);

		assertEquals("o=3670&t=&ip=&k=key1&k=key2&f=pb", received(0));
		// The request ID the server answered must be the one the task now holds.
		assertTrue(response.contains("<request_session_id>" + first.getRequestID() + "<"));

		CakeMobileConversions second = conversions();
		second.sendInstallConversion();
		// A second install conversion is never started: its status stays PENDING and the server
		// still holds one query, so the first send is remembered beyond its own instance.
		assertEquals(AsyncTask.Status.PENDING, second.getStatus());
		assertEquals(1, ConversionServer.conversions.size());
	}

	@Test
	public void stepConversionCarriesStepAndStoredIdOnEachCall() throws Exception {
		// The ID set on this throwaway instance is expected in the queries of the new instances
		// created in the loop.
		conversions().setRequestID("abc");
		for (int step = 1; step <= 2; step++) {
			CakeMobileConversions task = conversions();
			task.sendStepConversion(step);
			sent(task);
		}
		assertEquals("o=3670&t=&ip=&r=abc&f=pb&s=1", received(0));
		assertEquals("o=3670&t=&ip=&r=abc&f=pb&s=2", received(1));
	}

	@Test
	public void offlineNothingIsSentButADebugInstallConversion() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the tasks treat the device as offline.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		CakeMobileConversions install = conversions();
		install.sendInstallConversion();
		CakeMobileConversions step = conversions();
		step.sendStepConversion(1);
		assertEquals(AsyncTask.Status.PENDING, install.getStatus());
		assertEquals(AsyncTask.Status.PENDING, step.getStatus());

		CakeMobileConversions debug = conversions();
		// Debug mode lets the install conversion go out despite the missing network, and the count
		// of 1 shows that neither offline task reached the server.
		debug.setDebugMode(true);
		debug.sendInstallConversion();
		sent(debug);
		assertEquals(1, ConversionServer.conversions.size());
	}

	@Test
	public void errorRepliesAndBadXmlKeepTheStoredId() throws Exception {
		// The server answers 404 for /missing, so the task's result is null and no ID is stored.
		CakeMobileConversions notFound = new CakeMobileConversions(base + "/missing?o=1&ip=", context);
		notFound.sendInstallConversion();
		assertNull(sent(notFound));
		assertNull(notFound.getRequestID());

		CakeMobileConversions parser = conversions();
		// When the reply holds two IDs, the last one read wins.
		parser.parseResponseString("<r><request_session_id>one</request_session_id>"
				+ "<request_session_id>two</request_session_id></r>");
		assertEquals("two", parser.getRequestID());
		// The XML breaks after a complete ID, and the ID read before the error is kept.
		parser.parseResponseString("<r><request_session_id>three</request_session_id><broken</r>");
		assertEquals("three", parser.getRequestID());
	}
}
