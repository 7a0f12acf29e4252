/*
 * Callback that passes one parsed Em95040 packet to its implementer.
 */
package com.em.mobile.common;

import com.em.mobile.packet.Em95040;

public interface Em95040Interface {
	public void Handle95040Param(Em95040 em95040);
}
