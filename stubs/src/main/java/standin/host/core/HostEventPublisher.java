package standin.host.core;

import com.atlassian.event.api.EventPublisher;

/** Stand-in host (not Jira or Confluence): the host's event publisher. */
public class HostEventPublisher extends Listeners implements EventPublisher {
}
