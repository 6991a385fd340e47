/*
 * Parses server service configs into ServiceConfig objects and checks the result: menu names
 * become known tabs, templates get their report type, and the maps type and dictionary lookups
 * come through. Two smaller cases check that a task document with no created time is read, and
 * that a template with no type is rejected.
 */
package msc.loctracker.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import msc.loctracker.model.ReportType;

public class ConfigParserTest {

	/**
	 * The settings sit in a nested "config" object beside the top-level id; "NO_SUCH_TAB" is not a
	 * known menu name.
	 */
	private static final String SERVER_CONFIG = "{\"id\":7,\"publicName\":\"Fleet\",\"version\":\"3\",\"config\":{"
			+ "\"menuItems\":[\"HOME\",\"ORDERS\",\"NO_SUCH_TAB\",\"MESSAGES\"],"
			+ "\"accidentsTemplate\":{\"tp\":1,\"ve\":\"2\",\"ag\":{\"v\":1,\"s\":[{\"id\":1,\"tg\":\"main\"}]}},"
			+ "\"mapsType\":\"COPILOT\","
			+ "\"dictionary\":{\"en\":{\"greeting\":\"Hello\"}}}}";

	@Test
	public void serverConfigBecomesTabsAndTemplates() {
		ServiceConfig config = ConfigParser.parseServiceConfig((JSONObject) JSONValue.parse(SERVER_CONFIG));

		assertEquals(7, config.getId());
		// Only three items come back, in their given order, so the unknown name is skipped rather
		// than failing the whole parse.
		assertArrayEquals(new MenuItemList.MenuItem2[] { MenuItemList.MenuItem2.HOME, MenuItemList.MenuItem2.ORDERS,
				MenuItemList.MenuItem2.MESSAGES }, config.getMenuItems().getItems());
		assertTrue(config.getMenuItems().hasOrders());
		assertEquals(ReportType.ACCIDENT, config.getAccidentsTemplate().getType());
		// SERVER_CONFIG has no "scannerTemplate" key, so the getter yields null.
		assertNull(config.getScannerTemplate());
		assertEquals(MapsType.COPILOT, config.getMapsType());
		assertEquals("Hello", config.translate("en", "greeting"));
	}

	@Test
	public void aTaskDocumentWithoutCreatedTimeIsRead() {
		// An empty JSON object reads without error and writes back no "created" value.
		assertNull(TaskDocument.fromJson(new JSONObject()).toJson().get("created"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aTemplateWithoutTypeIsRejected() {
		// This scanner template lacks the "tp" field that the accidents template above carries,
		// and the parse must throw IllegalArgumentException for it.
		ConfigParser.readServiceConfigString("{\"scannerTemplate\":{\"ag\":{\"v\":1,\"s\":[{}]}}}");
	}
}
