package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Stand-in of SAL's user manager in Confluence, for running the plug-in without Confluence: the
 * host's user file; the remote user is the one logged in on this request.
 */
public class HostUserManager implements UserManager {

    @Override
    public UserProfile getRemoteUser() {
        return resolve(AuthenticatedUserThreadLocal.getUsername());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return resolve(username);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        Host.HostUser user = userKey == null ? null : Host.user(userKey.getStringValue());
        return user != null && user.isAdmin();
    }

    @Override
    public boolean isUserInGroup(String username, String group) {
        Host.HostUser user = Host.user(username);
        return user != null && user.groups.contains(group);
    }

    @Override
    public UserProfile resolve(String username) {
        Host.HostUser user = Host.user(username);
        if (user == null) {
            return null;
        }
        // The key here is the user name itself. In Confluence a user key is a generated identifier
        // that stays the same when the name changes.
        UserKey key = new UserKey(user.name);
        return new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return key;
            }

            @Override
            public String getUsername() {
                return user.name;
            }
        };
    }
}
