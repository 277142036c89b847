/*
 * Declares an empty TCP client class with no members.
 */
package org.dorvilix.tools.protocol.tcp;

public class TCPClient {
}
