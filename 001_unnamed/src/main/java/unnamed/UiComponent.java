package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public
abstract class UiComponent extends GameNode
{
////////////////////////////////////////////////////////////////////////////////
    private static
    final Vector allComponents
            = new Vector(75);

////////////////////////////////////////////////////////////////////////////////
    public static
    void clearAll()
    {
        // Every constructed component stays referenced in this list until this runs.
        allComponents
            .removeAllElements();
    }

    public static
    void updateAll()
    {
        final Vector list = allComponents;

        // The size is read once, so components created by an onChanged call are not visited in
        // this pass.
        final int n = list.size();
        for( int i=0; i<n; i++ )
        { ((GameNode) list.elementAt(i)).onChanged(); }
    }

    protected static
    final int adjustStyleFlags(int styles, int reference)
    { 
        // Each axis with no alignment bit takes the reference's bits for that axis, then falls
        // back to TOP or LEFT. HCENTER with reference BOTTOM|RIGHT gives HCENTER|BOTTOM; with
        // reference 0 it gives HCENTER|TOP.
        int result = styles;

        if( reference != 0 )
        {
            if( (result &
                (Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM)) == 0 )
            { result |= (reference & (Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM)); }

            if( (result &
                (Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT)) == 0 )
            { result |= (reference & (Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT)); }
        }

        if( (result &
            (Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM)) == 0 )
        { result |= Graphics.TOP; }

        if( (result &
            (Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT)) == 0 )
        { result |= Graphics.LEFT; }

        return result;
    }

    public static
    final boolean hasFlag(int flags, int flag)
    {
        // True only when every bit of flag is set.
        return (flags & flag) == flag;
    }

    public static
    void layoutVertical(UiComponent[] items, int startY, int spacing)
    {
        // Null and hidden items are skipped and take no space. With startY 10, spacing 4 and
        // heights 20 and 30, the items land at 10 and 34.
        final int count = items.length;
        int currentY = startY;

        for( int i=0; i<count; i++ )
        {
            UiComponent component = items[i];
            if( component == null || !component.visible )
            { continue; }

            // Set new position
            component.setY( currentY );

            // Prepare next y
            currentY += component.getHeight() + spacing;
        }
    }

    public static
    void setStyleLevelAll(UiComponent[] list, int level)
    {
        // Every element must be non-null.
        for( UiComponent component: list )
        { component.setStyleLevel(level); }
    }

////////////////////////////////////////////////////////////////////////////////
    // Modo de posición: 0 absoluta, 1 desde el final, 2 en porcentaje del padre
    private
    int xAnchorMode;
    private
    int yAnchorMode;

    protected
    int styleFlags;
    protected
    int extraFlags = 0;

    protected
    GlyphMetrics style;

    protected
    boolean visible;

    protected
    int layoutX;
    protected
    int layoutY;

    private
    int offsetX;
    private
    int offsetY;

    protected
    int priority = 0;

    private
    int tag = 0;

    public UiComponent()
    {
        super();

        visible = true;

        // Level 0 clears the style; the flags start as TOP|LEFT.
        setStyleLevel( 0 );
        setStyleFlags( Graphics.TOP | Graphics.LEFT );

        // Every instance, of any subclass, is registered here and stays in the list until
        // clearAll.
        allComponents.addElement( this );
    }

////////////////////////////////////////////////////////////////////////////////
    public
    String toString()
    {
        return super.toString();
    }

    public
    void copyFrom(GameNode other)
    {
        // other must be a UiComponent or this throws ClassCastException. The style reference is
        // shared, not duplicated.
        UiComponent component = (UiComponent) other;

        super.copyFrom( component );

        xAnchorMode = component.xAnchorMode;
        yAnchorMode = component.yAnchorMode;
        styleFlags = component.styleFlags;
        style = component.style;

        visible = component.visible;

        layoutX = component.layoutX;
        layoutY = component.layoutY;

        offsetX = component.offsetX;
        offsetY = component.offsetY;

        priority = component.priority;
        extraFlags = component.extraFlags;

        tag = component.tag;
    }

    public final
    void setTag(int tag)
    {
        this.tag = tag;
    }

    public final
    int getTag()
    { return tag; }

////////////////////////////////////////////////////////////////////////////////
    public
    int getX()
    {
        // Posición regular
        int xPosition = super.getX();

        // Tamaño del contenedor padre
        int parentWidth = getParent().getWidth();

        // Posición relativa al final o en porcentaje
        if( xAnchorMode == 1 )
        { xPosition = parentWidth - xPosition; }
        else if( xAnchorMode == 2 )
        {
            // Real percent position
            if( xPosition <= 50 )
            { xPosition = (parentWidth * xPosition)/100; }
            else
            {
                // Values above 50 are measured back from the far edge, minus one, so 100 maps to
                // the last pixel. With width 240: 25 gives 60, 50 gives 120, 75 gives 179, 100
                // gives 239.
                xPosition = parentWidth - ((parentWidth * (100-xPosition))/100) - 1;
            }
        }

        // Restar el ancho si es necesario
        if( hasStyleFlag(Graphics.RIGHT) )
        { xPosition -= getWidth(); }
        else if( hasStyleFlag(Graphics.HCENTER) )
        { xPosition -= getWidth()/2; }

        // Add the current offset
        xPosition += offsetX;

        // Añadir la posición global del padre
        return xPosition+(getParent().getX());
    }

    /**
     * Same steps as getX: anchor mode, alignment, offset, then the parent's absolute y. A parent
     * is required, and in mode 1 y counts up from the bottom edge.
     */
    public final
    int getY()
    {
        // Posición regular
        int yPosition = super.getY();

        // Tamaño del contenedor padre
        int parentHeight = getParent().getHeight();

        // Posición relativa al final o en porcentaje
        if( yAnchorMode == 1 )
        { yPosition = parentHeight - yPosition; }
        else if( yAnchorMode == 2 )
        {
            // Real percent position
            if( yPosition <= 50 )
            { yPosition = (parentHeight * yPosition)/100; }
            else
            {
                // With height 320, 75 gives 320 - 80 - 1 = 239.
                yPosition = parentHeight - ((parentHeight * (100-yPosition))/100) - 1;
            }
        }

        // Restar el alto si es necesario
        if( hasStyleFlag(Graphics.BOTTOM) )
        { yPosition -= getHeight(); }
        else if( hasStyleFlag(Graphics.VCENTER) )
        { yPosition -= getHeight()/2; }

        // Add the current offset
        yPosition += offsetY;

        // Añadir la posición global del padre
        return yPosition+(getParent().getY());
    }

    protected
    void setXAnchor(int x, int relTo)
    {
        // Establecer el modo de posición
        xAnchorMode = relTo;

        // Posición base
        super.setX( x );
    }

    protected
    void setYAnchor(int y, int relTo)
    {
        // Establecer el modo de posición
        yAnchorMode = relTo;

        // Posición base
        super.setY( y );
    }

    public final
    void setX(int x)
    {
        // Establecer la posición relativa al panel padre
        setXAnchor( x, 0 );
    }

    /**
     * Unlike setX, this is not final; layoutVertical positions components through it.
     */
    public
    void setY(int y)
    {
        // Establecer la posición relativa al panel padre
        setYAnchor( y, 0 );
    }

    public final
    void setXCenter(int x)
    {
        // Posición en porcentaje del padre
        setXAnchor( x, 2 );
    }

    public final
    void setYCenter(int y)
    {
        // Posición en porcentaje del padre
        setYAnchor( y, 2 );
    }

    public final
    void setXEnd(int x)
    {
        // Establecer relativo a la derecha
        setXAnchor( x, 1 );
    }

    public final
    void setYEnd(int y)
    {
        // Establecer relativo al borde inferior
        setYAnchor( y, 1 );
    }

////////////////////////////////////////////////////////////////////////////////
    public final
    int getOffsetX()
    {
        return offsetX;
    }

    public final
    void setOffsetX(int offsetX)
    {
        // Establecer el desplazamiento si hubiera alguno
        this.offsetX = offsetX;
    }

    public final
    void setOffsetY(int offsetY)
    {
        // Establecer el desplazamiento si hubiera alguno
        this.offsetY = offsetY;
    }

    /**
     * Padding is added once per side, so width 100 with getPadTop 3 stores 106. A style set after
     * this call does not change the stored width.
     */
    protected
    void setWidth(int width)
    {
        // Añadir el relleno si hubiera alguno
        if( style != null )
        { width += (style.getPadTop() << 1); }

        // Establecer el tamaño
        super.setWidth(width);
    }

    /**
     * Same rule for height, using getPadBottom.
     */
    protected
    void setHeight(int height)
    {
        // Añadir el relleno si hubiera alguno
        if( style != null )
        { height += (style.getPadBottom() << 1); }

        // Establecer el tamaño
        super.setHeight(height);
    }

    public final
    int getPriority()
    {
        return priority;
    }

    public final
    boolean isVisible()
    {
        return visible;
    }

    public
    void setVisible(boolean enabled)
    {
        // Marcar el componente visible
        this.visible = enabled;
    }

    public final
    void hide()
    {
        setVisible( false );
    }

    public final
    void show()
    {
        setVisible( true );
    }

////////////////////////////////////////////////////////////////////////////////
    public
    void setStyleFlags(int flags)
    {
        // Completar los indicadores de alineación por defecto
        this.styleFlags = adjustStyleFlags( flags, 0 );
    }

    public final
    int getStyleFlags()
    {
        return styleFlags;
    }

    /**
     * Si existe el modificador de opciones dado
     *
     * @param flags Opciones a ser consultadas
     *
     * @return @c True Si todas las opciones dadas están activas
     *
     * @return @c False Si una o más opciones están desactivadas
     */
    protected final
    boolean hasStyleFlag(int flags)
    {
        // Every given bit must be set; RIGHT|BOTTOM is true only when both are set.
        return ( styleFlags & flags ) == flags;
    }

    /**
     * Levels 0 and below clear the style. Other levels are cast to byte, so 200 looks up kind -56.
     */
    public
    void setStyleLevel(int level)
    {
        // Si no hay información de nivel
        if( level <= 0 )
        {
            // Destruir el estilo actual
            style = null;
            return;
        }

        // Obtener el estilo señalado desde la tabla genérica
        setStyle( settings.getStyle( (byte) level ) );
    }

    public
    void setStyle(GlyphMetrics met)
    {
        // Aplicar el estilo
        this.style = met;
    }

    public final
    GlyphMetrics getStyle()
    {
        return style;
    }

    //-------------------------------------------------------------------------
    //-- RENDERING ----------------------------------------------------------------
    //-------------------------------------------------------------------------

    public final
    void paint(Graphics g)
    {
        // Draws at the component's own absolute position; paintAt skips hidden components.
        paintAt( g, 0, 0 );
    }

    public
    void paintAt(Graphics g, int x, int y)
    {
        // Determine if visible
        if( !visible )
        { return; }

        // Pintar en la posición absoluta
        paint( g, x + getX(), y + getY() );
    }

    /**
     * Dibuja el marco del componente según su estilo.
     **/
    public final
    void paintBox(Graphics g, int x, int y)
    {
        // Si no hay contexto gráfico
        if( g == null )
        { return; }

        // Si no se ha establecido ningún estilo
        if( style == null )
        { return; }

        // Preparar para su renderizado
        int width = getWidth();
        // With positive padding the box is rounded: getPadLeft and getPadRight act as the arc
        // sizes, one less for the border. drawRect and drawRoundRect cover width+1 by height+1
        // pixels, so both borders use width-1 and height-1 to stay inside the fill.
        int height = getHeight();

        // Caja con esquinas redondeadas
        if( style.hasPositivePadding() )
        {
            // Si es necesario rellenar el área de la caja
            if( style.hasOffsetX() )
            {
                // Preparar el color de relleno
                g.setColor( style.getOffsetX() );

                // Renderizar el relleno
                g.fillRoundRect( x, y, width, height,
                    style.getPadLeft(), style.getPadRight() );
            }

            // Si es necesario dibujar el borde
            if( style.hasBorder() )
            {
                // Preparar el color del borde
                g.setColor( style.getOffsetY() );

                // Renderizar el borde
                g.drawRoundRect( x, y, width-1, height-1,
                    style.getPadLeft()-1, style.getPadRight()-1 );
            }
        }
        // en otro caso
        else
        {
            // Si es necesario rellenar el área de la caja
            if( style.hasOffsetX() )
            {
                // Preparar el color de relleno
                g.setColor( style.getOffsetX() );

                // Renderizar el relleno
                g.fillRect( x, y, width, height );
            }

            // Si es necesario dibujar el borde
            if( style.hasBorder() )
            {
                // Preparar el color del borde
                g.setColor( style.getOffsetY() );

                // Renderizar el borde
                g.drawRect( x, y, width-1, height-1 );
            }
        }
    }

    public abstract
    void paint(Graphics g, int x, int y);

    /**
     * Only layoutX and layoutY change; maxWidth is returned unchanged.
     */
    public
    int layout(int maxWidth, int topLeftX, int topLeftY)
    {
        // Calcular el relleno si lo hay
        int padX = ( style == null ) ? 0 : style.getPadTop();
        int padY = ( style == null ) ? 0 : style.getPadBottom();

        // Calcular las posiciones del diseño
        layoutX = TextUtil.alignX( topLeftX, maxWidth, padX, getWidth() );
        layoutY = TextUtil.alignY( topLeftY, maxWidth, padY, getHeight() );

        // Devolver el ancho disponible
        return maxWidth;
    }

    public final
    int getLayoutX()
    {
        return layoutX;
    }

    public final
    int getLayoutY()
    {
        return layoutY;
    }
}
