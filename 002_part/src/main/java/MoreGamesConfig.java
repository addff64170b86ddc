/*
 * Reads the MoreGames_Impl application property once and reduces it to one of three modes, off,
 * static or wap, which the query methods then report. initialize must run before isEnabled or
 * isStatic, since mode is null until then.
 */
import javax.microedition.midlet.MIDlet;

public final class MoreGamesConfig
{
    private static String mode = null;
    private static String wapUri = null;
    
    private MoreGamesConfig()
    {
    }
    
    public static final void initialize(MIDlet midlet)
    {
        mode = midlet.getAppProperty("MoreGames_Impl");
        
        if (mode == null)
        {
            mode = "off";
            return;
        }
        
        // Lower-casing makes the property case-insensitive, so "WapStatic" maps to wapstatic.
        mode = mode.toLowerCase();
        
        if (!mode.equals("static") && !mode.equals(MoreGamesConfig.MODE_WAP) && !mode.equals(MoreGamesConfig.MODE_WAP_STATIC))
        {
            mode = "off";
            return;
        }
        
        // This is read for static mode too, so getWapUri may return a URI or null in any mode
        // except off.
        wapUri = midlet.getAppProperty("MoreGames_WAP_URI");
        
        if (mode.equals(MoreGamesConfig.MODE_WAP))
        {
            // isWapAvailable always returns true, so here only a null or blank URI turns wap mode
            // off.
            if (!MoreGamesConfig.isWapAvailable() || (MoreGamesConfig.wapUri == null) || MoreGamesConfig.wapUri.trim().equals(""))
            {
                mode = "off";
            }
        }
        
        if (mode.equals(MoreGamesConfig.MODE_WAP_STATIC))
        {
            if (!MoreGamesConfig.isWapAvailable() || (MoreGamesConfig.wapUri == null) || MoreGamesConfig.wapUri.trim().equals(""))
            {
                // wapstatic never survives this step: it becomes wap when a non-blank URI exists,
                // and static otherwise.
                mode = "static";
            }
            else if (MoreGamesConfig.isWapAvailable() && (MoreGamesConfig.wapUri != null) && !MoreGamesConfig.wapUri.trim().equals(""))
            { 
                mode = MoreGamesConfig.MODE_WAP;
            }
        }
        
    }
    
    public static final String getWapUri()
    {
        return wapUri;
    }
    
    public static final boolean isEnabled()
    {
        if (mode.equals("off"))
        {
            return false;
        }
        
        return true;
    }
    
    public static final boolean isStatic()
    {
        return mode.equals("static");
    }
    
    private static boolean isWapAvailable()
    {
        return true;
    }
    
    private static final String MODE_WAP = "wap";
    private static final String MODE_WAP_STATIC = "wapstatic";
}
