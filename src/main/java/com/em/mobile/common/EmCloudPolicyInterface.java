/*
 * Callback that passes one EmCallPolicy packet to its implementer.
 */
package com.em.mobile.common;

import com.em.mobile.packet.EmCallPolicy;

public interface EmCloudPolicyInterface {
	public void HandleCloudPolicy(EmCallPolicy callpolicy);
}
