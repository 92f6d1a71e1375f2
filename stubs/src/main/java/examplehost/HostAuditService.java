// Example host: the host's audit log, kept in memory (newest last).
package examplehost;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;

import java.util.ArrayList;
import java.util.List;

public class HostAuditService implements AuditService {

    private final List<AuditEvent> events = new ArrayList<>();

    @Override
    public synchronized void audit(AuditEvent event) {
        events.add(event);
    }

    public synchronized List<AuditEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
