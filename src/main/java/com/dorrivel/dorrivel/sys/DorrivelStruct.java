/*
 * Plain data holders: an enterprise's name with its logo URL and local path, a followed enterprise
 * that adds a new-message count, and an enterprise-and-message id pair.
 */
package com.dorrivel.dorrivel.sys;

public class DorrivelStruct {
    public static class EnterpriseNameAndLogoURL {
        public String name;
        public String logoUrl;
        public String logoPath;
    }
    
    public static class FollowedEnterpriseInfor extends EnterpriseNameAndLogoURL {
        public int newMsgCount;
    }
    
    public static class WiMessageId {
        public int mEnterpriseId;
        public int mMessageId;
    }
}
