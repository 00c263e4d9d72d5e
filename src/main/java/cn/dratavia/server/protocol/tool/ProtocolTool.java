/*
 * Tests a string for being null or of zero length.
 */
package cn.dratavia.server.protocol.tool;

public class ProtocolTool {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
