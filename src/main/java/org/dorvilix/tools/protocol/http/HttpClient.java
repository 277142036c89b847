/*
 * Declares an empty HTTP client class with no members.
 */
package org.dorvilix.tools.protocol.http;

public class HttpClient{
}
