package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * Reads "/N.res" files: a header, typed properties, glyph styles and per-locale resource entries.
 * Index 0 can come from a static in-memory copy.
 */
public
class ResourceFile
{
////////////////////////////////////////////////////////////////////////////////
    private String resourceName;
    private String versionName;
    private int[] version;
    private Date buildDate;
    private String targetName;

    private Hashtable properties;
    private Hashtable styles;
    private Hashtable resources;

    private String locale;

////////////////////////////////////////////////////////////////////////////////
    private static byte[] data = null;
    /**
     * Resolved on first use, then shared by all instances.
     */
    private static Class loaderClass;

    public
    ResourceFile()
            throws IOException
    {
        DataInputStream resourceStream = null;

        try
        {
            // Only the header and properties are read here. Styles and resources stay unset until
            // setLocale runs.
            resourceStream = openStream(0);

            // Leer cabecera y propiedades
            readHeader(resourceStream,true);
            readProperties(resourceStream);
        }
        finally
        {
            //* Close the stream
            if( resourceStream != null )
            { resourceStream.close(); resourceStream = null; }
        }
    }

    /**
    * Establecer locale de recursos => obtención de los recursos correspondientes.
    */
    public final
    void setLocale(String locale)
            throws IOException
    {
        // Cargar el fichero principal de recursos en memoria
        {
            {
                InputStream staticStream = null;
                DataInputStream sds = null;

                try
                {
                    // 0.res is read to its end into this buffer, so the cached copy holds at most
                    // 150000 bytes.
                    byte[] data2 = new byte[150000];

                    if( loaderClass == null )
                    { loaderClass = loadClass( "unnamed.ResourceFile" ); }
                    // Primera lectura para conocer el tamaño
                    staticStream = loaderClass.getResourceAsStream( "/0.res" );
                    sds = new DataInputStream( staticStream );
                    int sz = 0;
                    for( int n; sz < data2.length && (n = sds.read( data2, sz, data2.length - sz )) > 0; )
                    { sz += n; }

                    // * Close the stream
                    try
                    {
                        sds.close();
                    }
                    catch( Throwable e ) {}

                    // * Close the stream
                    if( staticStream != null )
                    {
                        try
                        {
                            staticStream.close();
                        }
                        catch( Throwable e ) {}

                        staticStream = null;
                    }

                    // Copiar el tamaño adecuado en datos
                    data = new byte[sz];
                    if( loaderClass == null )
                    { loaderClass = loadClass( "unnamed.ResourceFile" ); }
                    staticStream = loaderClass.getResourceAsStream( "/0.res" );
                    new DataInputStream( staticStream ).readFully( data, 0, sz );
                }
                finally
                {
                    // * Close the stream
                    if( staticStream != null )
                    {
                        try
                        {
                            staticStream.close();
                        }
                        catch( Throwable e ) {}

                        staticStream = null;
                    }
                }
            }

            // The file reload and font measuring run on every call, even when the locale is
            // unchanged. After this, a call with the current locale (null matching null) returns
            // without rereading.
            GlyphMetrics.measureFonts();
        }

        // Si es uno nuevo el locale del recurso
        if( this.locale == null
            ? locale == null
            : this.locale.equals(locale) )
        { return; }

        // La información del locale
        this.locale = locale;

        // Ajuste para los locales chinos
        TextUtil.setDebugEnabled( this.locale != null && this.locale.startsWith("zh") );

        // Leer los recursos
        DataInputStream resourceStream = null;

        try
        {
            // The readers must run in file order: header, properties, styles, resources. Each must
            // consume exactly its own section or the next one reads from the wrong position.
            resourceStream = openStream(0);

            // Leer la cabecera sin imprimir información
            readHeader(resourceStream,false);
            readProperties(resourceStream);
            readStyles(resourceStream);
            readResources(resourceStream);
        }
        finally
        {
            //* Close the stream
            if( resourceStream != null )
            {
                try
                { resourceStream.close(); }
                catch( Throwable e ) { }

                resourceStream = null;
            }
        }                        
    }

////////////////////////////////////////////////////////////////////////////////
    /**
    * Abre el fichero de recursos indicado; el 0 se lee de memoria si ya está cargado
    * <p>
    */
    public static
    DataInputStream openStream(int i)
            throws IOException
    {
        InputStream stream = null;
        // Index 0 uses the cached bytes once setLocale has loaded them. Any other index, or 0
        // before that, is read from the class resources, e.g. 3 becomes "/3.res". A missing file
        // raises IOException carrying that path.
        if( i == 0 && data != null )
        { stream = new ByteArrayInputStream(data); }
        else
        {
            String p = '/'+String.valueOf(i)+".res";

            if( loaderClass == null )
            { loaderClass = loadClass( "unnamed.ResourceFile" ); }

            if( (stream = loaderClass.getResourceAsStream(p)) == null )
            { throw new IOException(p); }
        }

        return new DataInputStream(stream);
    }

////////////////////////////////////////////////////////////////////////////////
    private Object lookup(short id)
    {
        return properties.get( new Short(id) );
    }

    public final
    String getString(short id)
    {
        // Returns null for a missing id; a value that is not a string throws ClassCastException.
        return (String) lookup(id);
    }

    public final
    int getInt(short id)
    {
        Object obj = lookup(id);
        // The hex of a negative id is sign-extended, e.g. -1 shows as ffffffff.
        if( obj == null )
        { throw new ResourceException( "int val not found [ 0x" + Integer.toHexString(id) + " ]" ); }

        return ((Integer) lookup(id)).intValue();
    }

    public final
    boolean getBoolean(short id)
    {
        Object obj = lookup(id);
        // A missing boolean reads as false.
        if( obj == null )
        { return false; }

        return ((Boolean) obj ).booleanValue();
    }

    public final
    GlyphMetrics getStyle(byte kind)
    {
        // Found only if the key from GlyphMetrics.getKind equals this Byte, since readStyles keys
        // the table by getKind. styles is unset until setLocale.
        return (GlyphMetrics) styles.get( new Byte(kind) );
    }

    public final
    ResourceEntry getResource(short id)
    { 
        // Obtener la entrada
        ResourceEntry entry
        = (ResourceEntry)(resources.get( new Short(id) ));

        // throwUnchecked raises the checked IOException although getResource declares no throws
        // clause.
        if( entry == null )
        {
            // Imposible cargar el recurso
            throw throwUnchecked( new IOException( "missing resource 0x" + Integer.toHexString(id) ) );
        }

        return entry;
    }

////////////////////////////////////////////////////////////////////////////////
    private
    void readHeader(DataInputStream file, boolean verbose)
            throws IOException
    {
        // Comprobar el número mágico
        short magic = file.readShort();
        // Any other leading short rejects the whole stream before anything else is read.
        if( magic != 0x2580 )
        { throw new IOException( "bad resource" ); }

        // Obtener el nombre del recurso
        resourceName = file.readUTF();

        // Obtener el nombre de la versión
        versionName = file.readUTF();

        // Obtener los números de versión
        version = new int[3];
        // readByte is signed, so a version part above 127 comes back negative.
        version[0] = (int) file.readByte();
        version[1] = (int) file.readByte();
        version[2] = (int) file.readByte();

        // Obtener la fecha de construcción
        buildDate = new Date( file.readLong() );

        // Obtener el nombre del objetivo
        targetName = file.readUTF();

        // Imprimir información
        if( verbose )
        {
            System.out.println( "<ROMER>  Resource [ " + resourceName
                + " ] "
                + versionName
                + " @ "
                + buildDate + " for [ " + targetName + " ]" );
        }
    }

    /**
     * Reads count entries, each a key, a type byte and a value. The table is reused across loads:
     * a later load overwrites the same keys and leaves keys it lacks unchanged.
     */
    private
    void readProperties(DataInputStream file)
            throws IOException
    {
        // Número de propiedades
        int count = file.readShort();

        // Reutilizar la tabla de propiedades si es posible
        if( properties == null )
        { properties = new Hashtable(count); }

        // Leer todas las propiedades
        for( int i=0; i < count; i++ )
        {
            // Obtener la clave
            Short key = new Short( file.readShort() );

            // Leer según el tipo
            byte type = file.readByte();
            switch( type )
            {
                case 1: // string
                {
                    // Obtener la cadena
                    String value = file.readUTF();

                    // Poner en las propiedades
                    properties.put( key, value );
                    break;
                }
                case 2: // integer
                {
                    // Obtener el valor entero
                    int value = file.readInt();

                    // Poner en las propiedades
                    properties.put( key, new Integer(value) );
                    break;
                }
                case 3: // boolean
                {
                    // Obtener el valor booleano
                    boolean value = file.readBoolean();

                    // Poner en las propiedades
                    properties.put( key, new Boolean(value) );
                    break;
                }
                case 7: // string encrypted
                {
                    // The length byte is stored offset by 7. Each character then takes three
                    // bytes, and the middle one is unused.
                    int crypt_size = ((int)file.readByte())-7;
                    int pos;

                    StringBuffer decoded = new StringBuffer();

                    for( pos=0; pos<crypt_size; pos++ )
                    {
                        byte a1 = file.readByte();
                        byte ignore = file.readByte();
                        // Below, + binds tighter than ^, so the position key is xored with the
                        // whole sum. a1 is signed, so a negative byte stays negative after the
                        // shift.
                        int a2 = (int)file.readByte();

                        // (high<<4)+low, xor with the position key
                        decoded.append( (char)((a1<<4)+a2 ^ (pos+107)) );
                    }

                    // Obtain the string value
                    String value = decoded.toString();

                    // Put into the properties
                    properties.put( key, value );
                    break;
                }
                // An unknown type aborts the read, leaving the entries read so far in the table.
                default:
                {
                    // Tipo desconocido
                    throw new IOException( "bad property [ " + type + " ]" );
                }
            }
        }
    }

    /**
     * A style read later replaces an earlier one of the same kind.
     */
    private
    void readStyles(DataInputStream file)
            throws IOException
    {
        // Cantidad de estilos
        short count = file.readShort();

        // Reutilizar la tabla hash de estilos si es posible
        if( styles == null )
        { styles = new Hashtable(count); }

        // Leer todas las entradas
        for( int e=0; e < count; e++ )
        {
            // Obtener una nueva métrica de la tipografía
            GlyphMetrics met = new GlyphMetrics(file);

            // Añadir a la tabla
            styles.put( met.getKind(), met );
        }
    }

    /**
     * Each block holds a locale code, a count and that many keyed entries. Block 0 is always
     * loaded. A later block loads only when the locale equals its code or starts with that code
     * plus '_', so "es_MX" loads both "es" and "es_MX" but not "en".
     */
    private
    void readResources(DataInputStream file)
            throws IOException
    {
        // El número de bloques de localización
        short num_lang = file.readShort();

        // Entrada auxiliar para saltar los bloques no usados
        ResourceEntry entry = null;

        // Records that are not loaded are still parsed into a scratch entry, because the stream
        // must move past them. A loaded record whose key already exists is read into the existing
        // entry object.
        for( int i=0; i < num_lang; i++ )
        {
            // Obtener el código de localización
            String lang = file.readUTF();

            // Número de recursos contenidos aquí
            short num_rec = file.readShort();

            // Si cargar este bloque o solo saltarlo
            boolean load_stream
                = true;

            // Dimensionar la tabla para la carga
            if( resources == null )
            { resources = new Hashtable(num_rec); }
            else if( i > 0 )
            { 
                // With a null locale, only block 0 loads.
                load_stream = this.locale != null && (this.locale.equals(lang) ||
                    this.locale.startsWith(lang+'_'));
            }

            // Obtener cada uno de los registros
            while( num_rec-- > 0 )
            {
                // Obtener la clave de recursos
                Short key = new Short( file.readShort() );

                // Si carga del flujo actual
                if( load_stream )
                {
                    // Obtener el recurso existente si lo hubiese
                    ResourceEntry existing = (ResourceEntry)resources.get(key);

                    // Si no existe el recurso actual
                    if( existing == null )
                    {
                        // Leer del flujo como nueva entrada
                        resources.put( key, new ResourceEntry(file) );
                    }
                    else
                    {
                        // Recargar del flujo
                        existing.readFrom(file);
                    }
                }
                // Leer en la entrada auxiliar para saltar el registro
                else
                {
                    // Obtener o crear una nueva entrada
                    if( entry == null )
                    {
                        // Leer directamente desde el flujo
                        entry = new ResourceEntry(file);
                    }
                    else
                    {
                        // Carga del flujo
                        entry.readFrom(file);
                    }
                }
            }
        }
    }

    /**
    * Existe el recurso indicado
    */
    public final
    boolean hasResource(short id)
    {
        // False until setLocale has loaded resources.
        if( resources == null )
        {
            return false;
        }

        return resources.containsKey( new Short(id) );
    }

////////////////////////////////////////////////////////////////////////////////
    /**
    * Obtención de la versión del recurso
    */
    public final
    String getVersionName()
    {
        return versionName;
    }

    /**
    * Obtención de la hora de generación
    */
    public final
    Date getBuildDate()
    {
        return buildDate;
    }

    public final
    String getTargetName()
    {
        return targetName;
    }

    private static
    Class loadClass( String name )
    {
        try
        {
            // The checked exception becomes an unchecked error, so callers need no catch.
            return Class.forName( name );
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }

    /**
    * Lanza la excepción dada sin necesidad de declararla
    */
    private static <T extends Throwable>
    RuntimeException throwUnchecked( Throwable thrown )
            throws T
    {
        // The generic cast is erased at run time, so the checked exception passes through
        // unchanged. The method never returns; its return type lets callers write throw in front
        // of the call.
        throw (T) thrown;
    }
}
