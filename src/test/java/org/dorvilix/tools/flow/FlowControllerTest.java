/*
 * Checks that FlowController reports no flow limit for the value 127.
 */
package org.dorvilix.tools.flow;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FlowControllerTest {

	@Test
	public void flowIsNeverLimited() {
		assertFalse(new FlowController().flowControl(127));
	}
}
