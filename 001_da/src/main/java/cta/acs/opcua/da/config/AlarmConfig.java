/*
 * Holds one alarm item's settings, checked once in the constructor, and converts them to and from
 * a comma-separated key:value string. valueOf splits the string into a key map, turns the two
 * numeric entries into Integers and passes everything to the constructor, which rejects any
 * missing or blank field. toString writes the six fields back in a fixed order with the same
 * delimiters, so its output parses again with valueOf as long as no value holds a comma.
 */
package cta.acs.opcua.da.config;

import java.util.HashMap;
import java.util.Map;

/**
 * OPC UA Alarm configuration
 */
public class AlarmConfig {

	/**
	 * Keys of the string form; valueOf looks up exactly these six and ignores any other key it
	 * parses.
	 */
	public static final String KEY_NODEID = "nodeId";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_SEVERITY_THRESHOLD = "severityThreshold";
	public static final String KEY_FAULT_MEMBER = "faultMember";
	public static final String KEY_FAULT_FAMILY = "faultFamily";
	public static final String KEY_FAULT_CODE = "faultCode";

	/** Alarm item descriptor entry delimiter in the string representation look. */
	private static final Object ENTRY_DELIMITER = ",";

	/** Alarm item descriptor entry key/value delimiter in the string representation look. */
	private static final Object VALUE_DELIMITER = ":";

	private final String nodeId;
	private final String source;
	private final Integer severityThreshold;
	private final String faultFamily;
	private final String faultMember;
	private final Integer faultCode;

	/**
	 * Every argument is required: a null number, or a string that is null or blank after trimming,
	 * raises IllegalArgumentException, and the stored strings are the trimmed ones.
	 */
	public AlarmConfig(final Integer severityThreshold, final String source, final String nodeId,
			final String faultFamily, final String faultMember, final Integer faultCode) throws IllegalArgumentException {
		if (severityThreshold == null) throw new IllegalArgumentException("invalid argument 'severityThreshold'");
		this.severityThreshold = severityThreshold;
		// The assignment inside the condition stores the trimmed value and tests it in one step,
		// so " src " is kept as "src".
		if (source == null || (this.source = source.trim()).isEmpty())
			throw new IllegalArgumentException("invalid argument 'source'");
		if (nodeId == null || (this.nodeId = nodeId.trim()).isEmpty())
			throw new IllegalArgumentException("invalid argument 'nodeId'");
		if (faultFamily == null || (this.faultFamily = faultFamily.trim()).isEmpty())
			throw new IllegalArgumentException("invalid argument 'faultFamily'");
		if (faultMember == null || (this.faultMember = faultMember.trim()).isEmpty())
			throw new IllegalArgumentException("invalid argument 'faultMember'");
		if (faultCode == null) throw new IllegalArgumentException("invalid argument 'faultCode'");
		this.faultCode = faultCode;
	}

	public static AlarmConfig valueOf(final String value) throws IllegalArgumentException {
		final Map<String, String> descriptors = new HashMap<String, String>(5);
		// Entries are split on commas with the surrounding whitespace dropped, so "nodeId :
		// ns=2;s=x , source:s1" yields two entries; empty entries from doubled or trailing commas
		// are skipped.
		for (String descriptor : value.split("\\s*" + ENTRY_DELIMITER + "\\s*")) {
			if ((descriptor = descriptor.trim()).isEmpty()) continue;
			// Only the first colon delimits, so a value may hold colons, e.g. nsu=urn:a:b;s=c.
			final String[] entry = descriptor.split("\\s*" + VALUE_DELIMITER + "\\s*", 2);
			String key = null;
			if (entry.length <= 0) throw new IllegalArgumentException("invalid key in: " + descriptor);
			// A key repeated in the string is rejected rather than overwritten.
			if ((key = entry[0].trim()).isEmpty() || descriptors.containsKey(key))
				throw new IllegalArgumentException("invalid/duplicate key: " + key);
			// A key with no colon is stored with a null value, which the constructor then rejects
			// for any of the six keys.
			descriptors.put(key, entry.length > 1 ? entry[1].trim() : null);
		}
		// Numbers go through Integer.valueOf, so "severityThreshold:high" fails with
		// NumberFormatException, itself an IllegalArgumentException.
		final String severityThreshold = descriptors.get(KEY_SEVERITY_THRESHOLD);
		final String faultCode = descriptors.get(KEY_FAULT_CODE);
		return new AlarmConfig(severityThreshold == null ? null : Integer.valueOf(severityThreshold),
				descriptors.get(KEY_SOURCE), descriptors.get(KEY_NODEID), descriptors.get(KEY_FAULT_FAMILY),
				descriptors.get(KEY_FAULT_MEMBER), faultCode == null ? null : Integer.valueOf(faultCode));
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getSource() {
		return source;
	}

	public Integer getSeverityThreshold() {
		return severityThreshold;
	}

	public String getFaultFamily() {
		return faultFamily;
	}

	public String getFaultMember() {
		return faultMember;
	}

	public Integer getFaultCode() {
		return faultCode;
	}

	@Override
	public String toString() {
		// Output looks like
		// severityThreshold:3,source:s,nodeId:n,faultFamily:f,faultMember:m,faultCode:7 with no
		// spaces.
		final StringBuilder sb = new StringBuilder();
		sb.append(KEY_SEVERITY_THRESHOLD).append(VALUE_DELIMITER).append(this.severityThreshold);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_SOURCE).append(VALUE_DELIMITER).append(this.source);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_NODEID).append(VALUE_DELIMITER).append(this.nodeId);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_FAMILY).append(VALUE_DELIMITER).append(this.faultFamily);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_MEMBER).append(VALUE_DELIMITER).append(this.faultMember);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_CODE).append(VALUE_DELIMITER).append(this.faultCode);
		return sb.toString();
	}

}
