/*
 * Answers a flow-control query for a protocol type; as written the answer is always false.
 */
package org.dorvilix.tools.flow;

public class FlowController {

	public boolean flowControl(int protoType){
		return false;
		
	}

}
