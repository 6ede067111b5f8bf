// Stand-in for the AT command host's interface of handlers that wait for the phone's services.
package com.motorola.atcmd.base;

public interface AtCommandHandlerExtApi {
    /** Called by the host whenever the services in ModemBase change. */
    void handlerDepsChanged();

    void cleanUp();
}
