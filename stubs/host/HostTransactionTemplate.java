package host;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

/**
 * Stand-in of SAL's transaction template in Confluence, for running the plug-in without Confluence:
 * runs the callback.
 */
public class HostTransactionTemplate implements TransactionTemplate {

    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        // Opens no transaction, unlike SAL.
        return callback.doInTransaction();
    }
}
