/*
 * Tests parsing and printing of the comma-separated key:value form of AlarmConfig. valueOf trims
 * blanks around keys and values and accepts a trailing comma, and toString gives back the compact
 * form, which parses to the same text. Values may contain colons, as in nsu= node ids and sources
 * like Telescope:Drive, so only the first colon of each entry separates key from value.
 */
package cta.acs.opcua.da.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AlarmConfigTest {

	private static final String TEXT = "severityThreshold:500,source:Telescope,nodeId:ns=2;s=Alarms,"
			+ "faultFamily:Drive,faultMember:Axis1,faultCode:7";

	@Test
	public void valueOfAndToStringGiveEachOtherBack() {
		AlarmConfig config = AlarmConfig.valueOf(" severityThreshold : 500 , source: Telescope, nodeId: ns=2;s=Alarms,"
				+ " faultFamily: Drive, faultMember: Axis1, faultCode: 7, ");
		assertEquals(TEXT, config.toString());
		assertEquals(TEXT, AlarmConfig.valueOf(config.toString()).toString());
		assertEquals(Integer.valueOf(500), config.getSeverityThreshold());
		assertEquals("ns=2;s=Alarms", config.getNodeId());

		String colons = TEXT.replace("ns=2;s=Alarms", "nsu=urn:cta:telescope:device;s=Alarms").replace("Telescope,",
				"Telescope:Drive,");
		// The node id and source both contain colons and must survive parsing and printing
		// unchanged.
		config = AlarmConfig.valueOf(colons);
		assertEquals("nsu=urn:cta:telescope:device;s=Alarms", config.getNodeId());
		assertEquals("Telescope:Drive", config.getSource());
		assertEquals(colons, config.toString());
	}

	@Test
	public void incompleteOrMalformedConfigurationsAreRefused() {
		// In order, the refused texts lack faultCode, have a blank source, have a key without a
		// colon, repeat source, have a non-numeric threshold, have a code with trailing text, and
		// have an empty key.
		String[] refused = { TEXT.replace(",faultCode:7", ""), TEXT.replace("source:Telescope", "source:  "),
				TEXT.replace("faultMember:Axis1", "faultMember"), TEXT + ",source:Other",
				TEXT.replace("severityThreshold:500", "severityThreshold:high"), TEXT.replace("faultCode:7", "faultCode:7x"),
				TEXT + ",:x" };
		for (String text : refused) {
			try {
				AlarmConfig.valueOf(text);
				fail("refused: " + text);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
