package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the host's business-event subscriber: the host calls handleEvent with the event.
 */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
