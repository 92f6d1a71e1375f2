// Example host: SAL's transaction template; the in-memory stores need no transaction, so it runs the callback.
package examplehost;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class HostTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
