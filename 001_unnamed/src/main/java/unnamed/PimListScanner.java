/*
 * Runs on its own thread and collects the telephone numbers of every contact list that the PIM API
 * reports into one Vector of ContactItem objects, kept in name order. run opens each list
 * read-only, counts its items for progress and then walks them again. For each item it works out a
 * display name and passes the item to addMatchingValues, which filters the item's numbers and
 * stores the ones it keeps through insertSorted. itemFields holds the field ids of the item being
 * read, so hasField only works inside that loop. The listener gets progress codes and, in run's
 * outer finally, the results Vector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
* PIM List scanner
*/

public final
class PimListScanner extends Thread
{
////////////////////////////////////////////////////////////////////////////////
    private AppMidlet app;
    /**
     * Gathers entries across all lists; it stays sorted by describe() because the class adds to it
     * only through insertSorted.
     */
    private Vector results;
    /**
     * Bitmask of accepted Contact attributes, set only in the constructor in this class.
     */
    private int filterFlags;
    /**
     * Field ids of the current item; must be set before any hasField call and is cleared after
     * each list.
     */
    private int[] itemFields;
    /**
     * May be null; every invoke is guarded.
     */
    private Callback2 listener;

////////////////////////////////////////////////////////////////////////////////
    public
    PimListScanner(AppMidlet app)
    {
        this.app = app;

        results = new Vector();

        // ATTR_SMS is not in this mask, so a number flagged ATTR_SMS is dropped; a number with no
        // attributes still passes.
        filterFlags = Contact.ATTR_WORK
                | Contact.ATTR_MOBILE
                | Contact.ATTR_HOME;
    }

////////////////////////////////////////////////////////////////////////////////
    public final
    void setListener(Callback2 cb)
    {
        listener = cb;
    }

    /**
    * Recorre todas las listas de contactos y recoge sus teléfonos.
    * <p>
    * Códigos enviados al listener: 100 número de items, 101 índice del item,
    * 102 lista terminada, 103 fin con los resultados.
    */
    public final
    void run()
    {
        try
        {
            int i;

            // Obtención de la clase PIM
            PIM pim = PIM.getInstance();

            // Todas las listas de contactos disponibles
            String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
            // Returning here still runs the outer finally, so the listener gets code 103 with an
            // empty Vector.
            if( lists == null )
            { return; }

            // Each list has its own try, so an error in one list is logged and the loop goes on to
            // the next.
            for( i=0; i<lists.length; i++ )
            {
                PIMList list = null;

                try
                {
                    // Abrir la lista en modo lectura
                    list = pim.openPIMList(
                        PIM.CONTACT_LIST,
                        PIM.READ_ONLY,
                        lists[i] );

                    // Si no está permitido el campo de teléfono
                    if( !list.isSupportedField( Contact.TEL ) )
                    { continue; }

                    // Errors while reading items are caught here, so the outer finally still
                    // closes the list.
                    try
                    {
                        int iItem;
                        int totalItems;

                        // Finding the number of items
                        {
                            Enumeration en = list.items();

                            // The first pass only counts, so code 100 can report the total before
                            // the code 101 progress calls.
                            for( totalItems=0; en.hasMoreElements(); )
                            { totalItems++; en.nextElement(); }
                        }

                        // Inform the listener of the item count
                        if( listener != null )
                        { listener.invoke( this, 100, new Integer(totalItems) ); }

                        // Reserve room for the new entries
                        results.ensureCapacity(results.size()+totalItems);

                        // Iterate over all items
                        {
                            Enumeration en = list.items();

                            // iItem is the zero-based index sent with code 101 and used in the
                            // fallback name.
                            for( iItem=0; en.hasMoreElements(); iItem++ )
                            {
                                if( listener != null )
                                { listener.invoke( this, 101, new Integer(iItem) ); }

                                // Obtención de cada item
                                PIMItem item = (PIMItem) en.nextElement();

                                // Must run before the hasField calls below, which read this array.
                                itemFields = item.getFields();

                                String who;

                                // Name order is FORMATTED_NAME, then the joined NAME parts, then
                                // NICKNAME; "(no name)" remains when NAME yields nothing usable.
                                if( hasField(Contact.FORMATTED_NAME) )
                                {
                                    // Obtener el nombre
                                    who = item.getString(Contact.FORMATTED_NAME,0);
                                }
                                else
                                {
                                    who = "(no name)";

                                    if( hasField(Contact.NAME) )
                                    {
                                        // Unir las partes del nombre del contacto
                                        String[] names = item.getStringArray(Contact.NAME, 0);
                                        if( names != null )
                                        {
                                            boolean first = true;

                                            // Parts are joined from the last index to the first,
                                            // skipping nulls; {"A","B",null} gives "B A".
                                            for( int i2=names.length-1; i2>=0; i2-- )
                                            {
                                                String name = names[i2];

                                                if( name == null )
                                                { continue; }

                                                if( first )
                                                {
                                                    who = name;
                                                    first = false;
                                                }
                                                else
                                                { who += ' '+name; }
                                            }
                                        }
                                    }
                                    else if( hasField(Contact.NICKNAME) )
                                    { who = item.getString(Contact.NICKNAME,0); }
                                }

                                // who is null when getString returned null; item 7 then becomes "7
                                // ?".
                                if( who == null )
                                { who = String.valueOf(iItem) + " ?"; }

                                // Add the attr matching values
                                addMatchingValues( who, item, list );
                            }
                        }

                        // Cleared after the list is done; calling hasField now would throw
                        // NullPointerException.
                        itemFields = null;

                        MemoryLog.logMemory();
                    }
                    catch( PIMException e )
                    { app.logObjectError( this, "pim list error", e ); }
                    catch( Throwable e )
                    { app.logObjectError( this, "pim throwable", e ); }
                    finally
                    {
                        // Sent for each list that supports TEL, even when reading failed; lists
                        // skipped by the TEL check get no 102.
                        if( listener != null )
                        { listener.invoke( this, 102, null ); }
                    }
                }
                catch( PIMException e )
                { app.logObjectError( this, "pimrun pe", e ); }
                catch( Exception e )
                { app.logObjectError( this, "pimrun ex", e ); }
                catch( Throwable e )
                { app.logObjectError( this, "pimrun th", e ); }
                finally
                {
                    // list stays null if openPIMList threw; close errors are ignored so the loop
                    // can continue.
                    if( list != null )
                    {
                        try
                        { list.close(); }
                        catch( Throwable e ) {}
                    }
                }
            }
        }
        catch( Throwable e )
        { app.logObjectError( this, "pimrun pim", e ); }
        finally
        {
            // Runs after an early return or a failure too, so results may be partial; a throw from
            // the listener is logged.
            if( listener != null )
            {
                try
                { listener.invoke( this, 103, results ); }
                catch( Throwable e ) { app.logObjectError( this, "pim tidy-up", e ); }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
    private
    boolean hasField(int type)
    {
        // Linear scan of the current item's field ids.
        for( int i= itemFields.length-1; i >= 0; i-- )
        {
            if( itemFields[i] == type )
            { return true; }
        }

        return false;
    }

////////////////////////////////////////////////////////////////////////////////
    /**
    * Add all the telephone numbers of the item that pass the attribute filter
    */
    private
    int addMatchingValues
            (String who, PIMItem item, PIMList list)
    {
        // Number of numbers added; run ignores the return value.
        int result = 0;

        {
            // If this list doesn't support telephone numbers
            if( !list.isSupportedField(Contact.TEL) )
            { return 0; }

            // If the item has no telephone field
            if( !hasField(Contact.TEL) )
            { return 0; }

            int vals = item.countValues( Contact.TEL );
            // No ContactItem is created for an item with no TEL values.
            if( vals == 0 )
            { return 0; }
            // Para el item actual crear el menú
            ContactItem menuItem = new ContactItem( who );

            for( int i=0; i < vals; i++ )
            {
                // Null values are skipped, and so are values of six characters or fewer when the
                // name starts with '>', for example "12345" under ">Info".
                String val = item.getString( Contact.TEL, i );

                // If the value is not empty
                if( val != null )
                {
                    // If the number is too short and the entry's name
                    //   starts with '>' - ignore it
                    if( val.length() <= 6 &&
                        who.startsWith(">") )
                    { continue; }
                }
                else
                { continue; }

                // FAX is always rejected; each of MOBILE, SMS, WORK and HOME rejects the value
                // when it is set but missing from filterFlags, so with the default filter a
                // MOBILE|SMS value is dropped.
                int attributes = item.getAttributes(Contact.TEL,i);

                // Never fax numbers
                if( (attributes & (Contact.ATTR_FAX)) != 0 )
                { continue; }

                // Skip the attributes not accepted by the filter
                if( ((attributes & (Contact.ATTR_MOBILE)) !=0) &&
                    (filterFlags &
                    (Contact.ATTR_MOBILE)) == 0 )
                { continue; }
                if( ((attributes & (Contact.ATTR_SMS)) !=0) &&
                    (filterFlags &
                    (Contact.ATTR_SMS)) == 0 )
                { continue; }
                if( ((attributes & (Contact.ATTR_WORK)) !=0) &&
                    (filterFlags &
                    (Contact.ATTR_WORK)) == 0 )
                { continue; }
                if( ((attributes & (Contact.ATTR_HOME)) !=0) &&
                    (filterFlags &
                    (Contact.ATTR_HOME)) == 0 )
                { continue; }

                // Display type of the entry
                int dispType;

                // Checked in order: MOBILE gives 4, SMS gives 2, WORK gives 1, any other nonzero
                // set without HOME gives 5, and HOME or no attributes gives 0; for example
                // WORK|HOME gives 1 and ATTR_PAGER alone gives 5.
                if( (attributes & (Contact.ATTR_MOBILE)) !=0)
                { dispType = 4; }
                else if( (attributes & (Contact.ATTR_SMS)) !=0)
                { dispType = 2; }
                else if( (attributes & (Contact.ATTR_WORK)) !=0)
                { dispType = 1; }
                else if( (attributes & (Contact.ATTR_HOME)) == 0 && attributes != 0 )
                { dispType = 5; }
                else
                { dispType = 0; }

                // Finally, add the item
                menuItem.addEntry(val,dispType);
                // Counts only values that passed every filter.
                result++;
            }

            // If we really added something
            if( menuItem.getEntryCount() > 0 )
            { insertSorted( results, menuItem ); }
        }

        // A contact whose numbers were all filtered out adds nothing to results.
        return result;
    }

    /**
    * Insert the PIM contact menu item alphabetically sorted
    * <p>
    */
    public static
    void insertSorted(Vector results, ContactItem menuItem)
    {
        // Expects results to hold only ContactItem objects that are already sorted.
        int sz = results.size();

        int i;
        String who = menuItem.describe();

        for( i=0; i<sz; i++ )
        {
            // The new item goes before the first element whose name compares greater, so equal
            // names keep their arrival order; "Bea" goes between "Ann" and "Bob". compareTo is
            // case-sensitive, so "bob" sorts after "Zed".
            int cmp = who.compareTo( ((ContactItem)results.elementAt(i)).describe() );
            if( cmp < 0 )
            {
                // Insert the item
                results.insertElementAt( menuItem, i );
                return;
            }
        }

        // Reached when no element compares greater, which includes an empty Vector.
        results.addElement(menuItem);
    }
}
