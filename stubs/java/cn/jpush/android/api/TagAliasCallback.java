/* Stand-in for the JPush SDK's TagAliasCallback (a push service), not the real SDK: the callback that
 * JPushInterface.setAliasAndTags answers once the alias and tags have been stored. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /**
     * @param responseCode 0 means success
     * @param alias        the alias that was set
     * @param tags         the tags that were set
     */
    void gotResult(int responseCode, String alias, Set<String> tags);
}
