/**
 * Holds the fixed lengths used to slice IMSI and IMEI values, and the localized text of the
 * commands and screens that U2 shows. The texts are reached through two tables, cmdArray and
 * promptArray. Their rows follow the CMD_* and SCREEN_* indices and their columns follow the
 * LOCALE_* indices, so reordering any of these constants or array entries changes which text
 * appears.
 */
public abstract class ConstantsCommon {
    public static final boolean WTK_DEBUG      = false;
    
    
    /**
     * U2 takes the first 3 IMSI characters as the MCC and the next 2 as the MNC, and reads the
     * lines of its config file with the same widths.
     */
    public static final int MCC_LENGTH = 3;
    public static final int MNC_LENGTH = 2;
    /**
     * After its dashes are removed, an IMEI longer than this is cut to 15 characters.
     */
    public static final int IMEI_LENGTH = 15;

    /**
     * Column indices into both text tables; U2 falls back to LOCALE_EN for any other language.
     */
    public static final int LOCALE_PT          = 0;
    public static final int LOCALE_EN          = 1;
    public static final int LOCALE_FR          = 2;
    public static final int LOCALE_ES          = 3;

    // Screens of application
    public static final int SCREEN_MAIN                = 0;
    /**
     * Row indices into promptArray; SCREEN_SENDING_ERROR = 3 selects the s4 texts.
     */
    public static final int SCREEN_SENDING             = 1;
    public static final int SCREEN_SENDING_SUCCESS     = 2;
    public static final int SCREEN_SENDING_ERROR       = 3;

    /**
     * Row indices into cmdArray, in the same order as its rows.
     */
    public static final int CMD_EXIT                   = 0;
    public static final int CMD_BACK                   = 1;
    public static final int CMD_OK                     = 2;

    public static final String exitPT                = "Sair";
    public static final String exitEN                = "Exit";
    public static final String exitFR                = "Quitter";
    public static final String exitES                = "Salir";
    public static final String backPT                = "Voltar";
    public static final String backEN                = "Back";
    public static final String backFR                = "Précédent";
    public static final String backES                = "Volver";
    public static final String okPT                  = "OK";
    public static final String okEN                  = "OK";
    public static final String okFR                  = "OK";
    public static final String okES                  = "OK";

    /**
     * Each row lists one command in PT, EN, FR, ES order, e.g. cmdArray[CMD_BACK][LOCALE_FR] is
     * "Précédent".
     */
    public static final String cmdArray[][] =
    {{exitPT, exitEN, exitFR, exitES}
    ,{backPT, backEN, backFR, backES}
    ,{okPT, okEN, okFR, okES}};

    
    /**
     * s1 to s4 are the texts of the main, sending, success and error screens, in that order.
     */
    public static final String s1PT    = "Bem-vindo(a)! Ao pressionar OK, a solicitação para que as suas músicas do U2 sejam ativadas será enviada.";
    public static final String s1EN    = "Welcome! Pressing OK will send the request to activate your U2 songs.";
    public static final String s1FR    = "Bienvenue! Appuyez sur Ok pour envoyer la demande d'activation des chansons de U2.";
    public static final String s1ES    = "Bienvenido! Al presionar OK se enviará una solicitud para activar sus canciones de U2.";
    public static final String s2PT    = "Sua solicitação está sendo processada. Por favor, aguarde.";
    public static final String s2EN    = "Your request is being processed. Please wait.";
    public static final String s2FR    = "Traitement de la demande en cours. Veuillez patienter.";
    public static final String s2ES    = "Su solicitud está siendo procesada. Por favor espere.";
    public static final String s3PT    = "Sua solicta\u00e7\u00e3o foi enviada. Por favor, aguarde o recebimento de detalhes de quando seu conte\u00fado U2 estar\u00e1 dispon\u00edvel.";
    public static final String s3EN    = "Your request has been successfully sent. Please wait for upcoming details of when your U2 content will be available.";
    public static final String s3FR    = "Demande envoyée. Veuillez attendre afin de savoir quand le contenu de U2 sera disponible.";
    public static final String s3ES    = "Su solicitud ha sido enviada exitosamente. Por favor espere nuevos detalles cuando su contenido U2 esté disponible.";
    public static final String s4PT    = "Não foi possível enviar a sua solicitação. Por favor, tente novamente.";
    public static final String s4EN    = "Your request did not go through. Please try again later.";
    public static final String s4FR    = "Échec de la demande. Veuillez réessayer.";
    public static final String s4ES    = "Su solicitud no fue enviada. Por favor intente de nuevo.";
    
    /**
     * Rows follow SCREEN_* order and columns follow LOCALE_* order, e.g.
     * promptArray[SCREEN_SENDING][LOCALE_ES] is s2ES.
     */
    public static final String promptArray[][] = { {s1PT, s1EN, s1FR, s1ES}
                                    ,{s2PT, s2EN, s2FR, s2ES}
                                    ,{s3PT,s3EN,s3FR, s3ES}
                                    ,{s4PT, s4EN, s4FR, s4ES}
                                    };    
    
}
