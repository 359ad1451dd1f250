package host;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of Confluence's user accessor for running the plug-in without Confluence: the host's user
 * file.
 */
public class HostUserAccessor implements UserAccessor {

    @Override
    public ConfluenceUser getUserByName(String name) {
        Host.HostUser user = Host.user(name);
        return user == null ? null : new ConfluenceUserImpl(user.name, user.email);
    }

    @Override
    public boolean exists(String name) {
        return Host.user(name) != null;
    }

    @Override
    public List<String> getGroupNamesForUserName(String name) {
        Host.HostUser user = Host.user(name);
        return user == null ? new ArrayList<>() : new ArrayList<>(user.groups);
    }

    @Override
    public SearchResult<User> getUsersByEmail(String email) {
        List<User> found = new ArrayList<>();
        for (Host.HostUser user : Host.users()) {
            if (user.email.equalsIgnoreCase(email)) {
                found.add(getUserByName(user.name));
            }
        }
        return () -> found::iterator;
    }
}
