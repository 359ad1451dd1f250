/*
 * Answers user and group searches from the host's user file, matching on one restriction property.
 * Unlike Crowd, the query's start index plays no part, so every search begins at the first match.
 */
package host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of Crowd's embedded directory service in Confluence, for running the plug-in without
 * Confluence: searches the users and groups of the host's user file.
 */
public class HostCrowdService implements CrowdService {

    @Override
    public <T> Iterable<T> search(EntityQuery<T> query) {
        List<T> found = new ArrayList<>();
        Restriction restriction = query.getSearchRestriction();
        if (query.getReturnType() == User.class) {
            for (Host.HostUser user : Host.users()) {
                Map<String, String> properties = Map.of("name", user.name, UserTermKeys.DISPLAY_NAME, user.fullName,
                        "email", user.email);
                if (restriction == null || restriction.matches(properties.get(restriction.getProperty()))) {
                    found.add(query.getReturnType().cast(crowdUser(user)));
                }
            }
        } else if (query.getReturnType() == Group.class) {
            for (String group : Host.groups()) {
                if (restriction == null || restriction.matches(Map.of(GroupTermKeys.NAME, group)
                        .get(restriction.getProperty()))) {
                    found.add(query.getReturnType().cast((Group) () -> group));
                }
            }
        }
        return found.size() > query.getMaxResults() ? found.subList(0, query.getMaxResults()) : found;
    }

    private static User crowdUser(Host.HostUser user) {
        return new User() {
            @Override
            public String getName() {
                return user.name;
            }

            @Override
            public String getDisplayName() {
                return user.fullName;
            }

            @Override
            public String getEmailAddress() {
                return user.email;
            }
        };
    }
}
