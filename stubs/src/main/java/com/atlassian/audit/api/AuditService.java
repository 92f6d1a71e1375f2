// Host stand-in: the host's audit log API (com.atlassian.audit), the member the add-on calls.
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

public interface AuditService {

    void audit(AuditEvent event);
}
