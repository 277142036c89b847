/*
 * Declares an empty handler class with no members.
 */
package org.dorvilix.tools.protocol.tcp.handler;

public class StunSimpleHandler
{
	
}
