/*
 * Runs fetchConfig(false) on a separate thread and logs any Throwable rather than letting it
 * escape. Its finally always calls SystemInfoScreen.checkServiceState with the controller, whether
 * the fetch succeeds or fails.
 */
package unnamed;

/**
* Always finish WITHOUT THROW
* <p>
*/

final
class UpgradeThread extends Thread
{
    private final SystemInfoScreen controller;

    public
    UpgradeThread(SystemInfoScreen controller)
    {
        this.controller = controller;
    }

////////////////////////////////////////////////////////////////////////////////
    public final
    void run()
    {
        try
        { Screen.midlet.getInputHandler().fetchConfig(false); }
        catch( Throwable e )
        { ((AppMidlet)Screen.midlet).logObjectError( this, "ThreadedUpgrade failed", e ); }
        finally
        {
            // Notificar siempre al controlador
            SystemInfoScreen.checkServiceState(controller);
        }
    }
}
