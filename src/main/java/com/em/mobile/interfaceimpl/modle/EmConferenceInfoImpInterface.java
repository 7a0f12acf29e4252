package com.em.mobile.interfaceimpl.modle;

/**
 * 
 * @desc 会议状态回调接口
 */
public interface EmConferenceInfoImpInterface {
    /**
     * 会议状态回调
     */
    void handleConferenceinfo(String conference_uri ,String conference_id,
			String full_state, String conference_description,
			String media_mixer);
}
