/*
 * Models a tariff: its identity fields, a list of addons (each with a user-chosen value, metadata
 * bounds and a price), a tariff-level price, a status, an icon and a type parameter. The nested
 * classes are inner (non-static), so each instance belongs to an enclosing Tariff. Convenience
 * getters on Tariff and TariffAddon reach through the nested objects and fall back to 0, 1, an
 * empty string or null when a nested object is absent; other getters dereference type directly and
 * need it set. copy() duplicates prices but shares most other references, and isEqualTo() compares
 * only the tariff price and the addon prices by position.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;
import java.util.Date;

public class Tariff
{
    /**
     * Starts as an empty list, but setAddons can replace it with null; copy and isEqualTo both
     * handle a null list.
     */
    private ArrayList< TariffAddon > addons = new ArrayList<>();
    private String code;
    private String desc;
    private Date expirationDate;
    private TariffIcon icon;
    private int id;
    private String name;
    private int noAddonQty;
    /**
     * Neither copy nor isEqualTo reads this list; a copy gets its own new empty list.
     */
    private ArrayList< TariffParam > params = new ArrayList<>();
    /**
     * The tariff-level price reuses the addon price class: getTariffPrice reads its totalAmount
     * and getTariffDefaultPrice reads its periodAmount.
     */
    private TariffAddonPrice price;
    /**
     * isVehicleTariffActive treats this as active only when its id is exactly 1.
     */
    private TariffStatus status;
    /**
     * The tariff type is held as a TariffParam; several getters below read its name, code, desc,
     * id, active flag and base through it.
     */
    private TariffParam type;

    /**
     * An addon whose user value comes from data, while its bounds, units and modifiable flag come
     * from meta; being an inner class, it can only be created with an enclosing Tariff.
     */
    public class TariffAddon
    {
        private String code;
        private TariffAddonData data;
        private String desc;
        private TariffIcon icon;
        private int id;
        private TariffAddonMeta meta;
        private String name;
        private TariffAddonPrice price;

        public String getBase64Icon( )
        {
            return ( icon == null ?  null : icon.getIconB64( ) );
        }

        /**
         * Reads the user value from data, not meta, and gives 0 when data is absent.
         */
        public int getValueUser( )
        {
            return ( data == null ? 0 : data.getValueUser( ) );
        }

        /**
         * Reads the initial value from meta even though TariffAddonData also holds a valueInit;
         * gives 0 without meta.
         */
        public int getValueInit( )
        {
            return( meta == null ? 0 : meta.getValueInit( ) );
        }

        public String getValueUnits( )
        {
            return( meta == null ?  "" : meta.getValueUnit( ) );
        }

        public String getValueType( )
        {
            return( meta == null ? "" : meta.getValueType( ) );
        }

        /**
         * Uses the addon price's totalAmount, not periodAmount; 0f when no price is set.
         */
        public float getAddonPrice( )
        {
            return( price == null ? 0f : price.getTotalAmount( ) );
        }

        public int getValueMin( )
        {
            return ( meta == null ? 0 : meta.getValueMin( ) );
        }

        /**
         * The only meta-backed numeric getter whose fallback is 1 rather than 0.
         */
        public int getValueStep( )
        {
            return ( meta == null ? 1 : meta.getValueStep( ) );
        }

        public int getValueMax( )
        {
            return ( meta == null ? 0 : meta.getValueMax( ) );
        }

        public boolean canBeModified( )
        {
            return( meta == null ? false : meta.isCanBeModified( ) );
        }

        /**
         * Does nothing when data is absent, and does not check the value against getValueMin,
         * getValueMax or getValueStep.
         */
        public void setValueUser( int valueUser )
        {
            if ( data != null ) data.setValueUser( valueUser );
        }

        /**
         * Only price gets a new object; data and meta are shared, so setValueUser on the copy also
         * changes the original's value. The icon is not carried over, so getBase64Icon on the copy
         * returns null. The copy is created with the same enclosing Tariff as this addon.
         */
        public TariffAddon copy( )
        {
            TariffAddon a = new TariffAddon( );
            a.id = id;
            a.code = code;
            a.name = name;
            a.desc = desc;
            a.data = data;
            a.meta = meta;
            a.price = ( price == null ? null : price.copy( ) );
            return a;
        }

        public String getCode()
        {
            return code;
        }

        public TariffAddonData getData()
        {
            return data;
        }

        public String getDesc()
        {
            return desc;
        }

        public TariffIcon getIcon()
        {
            return icon;
        }

        public int getId()
        {
            return id;
        }

        public TariffAddonMeta getMeta()
        {
            return meta;
        }

        public String getName()
        {
            return name;
        }

        public TariffAddonPrice getPrice()
        {
            return price;
        }

        public void setCode( String code )
        {
            this.code = code;
        }

        public void setData( TariffAddonData data )
        {
            this.data = data;
        }

        public void setDesc( String desc )
        {
            this.desc = desc;
        }

        public void setIcon( TariffIcon icon )
        {
            this.icon = icon;
        }

        public void setId( int id )
        {
            this.id = id;
        }

        public void setMeta( TariffAddonMeta meta )
        {
            this.meta = meta;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public void setPrice( TariffAddonPrice price )
        {
            this.price = price;
        }
    }

    /**
     * Of these fields, only valueUser is read through TariffAddon, via getValueUser and
     * setValueUser.
     */
    public class TariffAddonData
    {
        private int valueInit;
        private String valueType;
        private String valueUnit;
        private int valueUser;

        public int getValueInit()
        {
            return valueInit;
        }

        public String getValueType()
        {
            return valueType;
        }

        public String getValueUnit()
        {
            return valueUnit;
        }

        public int getValueUser()
        {
            return valueUser;
        }

        public void setValueInit( int valueInit )
        {
            this.valueInit = valueInit;
        }

        public void setValueType( String valueType )
        {
            this.valueType = valueType;
        }

        public void setValueUnit( String valueUnit )
        {
            this.valueUnit = valueUnit;
        }

        public void setValueUser( int valueUser )
        {
            this.valueUser = valueUser;
        }
    }

    /**
     * Holds the bounds (min, max, step), the initial value, the unit and type text, and whether
     * the user may modify the addon.
     */
    public class TariffAddonMeta
    {
        private boolean canBeModified;
        private int valueInit;
        private int valueMax;
        private int valueMin;
        private int valueStep;
        private String valueType;
        private String valueUnit;

        public int getValueInit()
        {
            return valueInit;
        }

        public int getValueMax()
        {
            return valueMax;
        }

        public int getValueMin()
        {
            return valueMin;
        }

        public int getValueStep()
        {
            return valueStep;
        }

        public String getValueType()
        {
            return valueType;
        }

        public String getValueUnit()
        {
            return valueUnit;
        }

        public boolean isCanBeModified()
        {
            return canBeModified;
        }

        public void setCanBeModified( boolean canBeModified )
        {
            this.canBeModified = canBeModified;
        }

        public void setValueInit( int valueInit )
        {
            this.valueInit = valueInit;
        }

        public void setValueMax( int valueMax )
        {
            this.valueMax = valueMax;
        }

        public void setValueMin( int valueMin )
        {
            this.valueMin = valueMin;
        }

        public void setValueStep( int valueStep )
        {
            this.valueStep = valueStep;
        }

        public void setValueType( String valueType )
        {
            this.valueType = valueType;
        }

        public void setValueUnit( String valueUnit )
        {
            this.valueUnit = valueUnit;
        }
    }

    /**
     * A price record used for both addons and whole tariffs; equals and hashCode make it usable
     * for value comparison in isEqualTo.
     */
    public class TariffAddonPrice
    {
        private BillingCurrency   currency;
        private String   period; //periodicity
        private float    periodAmount; //cost of periodicity (period)
        private float    periodDiscount; //period discount
        private float    setupAmount; //setup cost
        private float    setupDiscount; //setup discount
        private float    totalAmount; //total value
        private float    totalDiscount; //total discount

        /**
         * All float fields and period are copied; currency is shared by reference, which keeps
         * equals true between a price and its copy.
         */
        public TariffAddonPrice copy( )
        {
            TariffAddonPrice a = new TariffAddonPrice( );
            a.period = period;
            a.totalAmount = totalAmount;
            a.totalDiscount = totalDiscount;
            a.setupAmount = setupAmount;
            a.setupDiscount = setupDiscount;
            a.periodAmount = periodAmount;
            a.periodDiscount = periodDiscount;
            a.currency = currency;
            return a;
        }

        @Override
        public boolean equals( Object o )
        {
            // Only objects of exactly this class can be equal, so a subclass instance never equals
            // a base instance.
            if ( this == o )return true; if ( o == null || getClass( ) != o.getClass( ) )return false;
            TariffAddonPrice that = ( TariffAddonPrice ) o;
            // Float.compare treats NaN as equal to NaN and tells 0.0f from -0.0f, unlike the ==
            // operator.
            if ( Float.compare( that.totalAmount, totalAmount ) != 0 )return false;
            if ( Float.compare( that.totalDiscount, totalDiscount ) != 0 )return false;
            if ( Float.compare( that.setupAmount, setupAmount ) != 0 )return false;
            if ( Float.compare( that.setupDiscount, setupDiscount ) != 0 )return false;
            if ( Float.compare( that.periodAmount, periodAmount ) != 0 )return false;
            // Period is compared ignoring case, and this dereferences the other object's period
            // and currency, so both must be non-null.
            if ( !that.period.equalsIgnoreCase( period ) )return false;
            // BillingCurrency does not override equals, so this is a reference check: two prices
            // match only if they share the same currency object.
            if ( !that.currency.equals( currency ) )return false;
            return Float.compare( that.periodDiscount, periodDiscount ) == 0;
        }

        @Override
        public int hashCode( )
        {
            // A field that compares equal to +0.0f contributes 0, and -0.0f also compares equal to
            // it, so both zeros hash alike; other values use their raw bits.
            int result = ( totalAmount != +0.0f ? Float.floatToIntBits( totalAmount ) : 0 );
            result = 31 * result + ( totalDiscount != +0.0f ? Float.floatToIntBits( totalDiscount ) : 0 );
            result = 31 * result + ( setupAmount != +0.0f ? Float.floatToIntBits( setupAmount ) : 0 );
            result = 31 * result + ( setupDiscount != +0.0f ? Float.floatToIntBits( setupDiscount ) : 0 );
            result = 31 * result + ( periodAmount != +0.0f ? Float.floatToIntBits( periodAmount ) : 0 );
            result = 31 * result + ( periodDiscount != +0.0f ? Float.floatToIntBits( periodDiscount ) : 0 );
            int periodHash = 0;
            // Upper- then lower-casing each char makes case-different periods hash alike, matching
            // equalsIgnoreCase; for "ab" the loop gives 31*97+98 = 3105, and "AB" gives the same.
            // Period must be non-null here.
            for ( char c : period.toCharArray( ) ) periodHash = 31 * periodHash + Character.toLowerCase( Character.toUpperCase( c ) );
            result = 31 * result + periodHash;
            // Identity-based hash, since BillingCurrency does not override hashCode, consistent
            // with the reference check in equals.
            result = 31 * result + currency.hashCode( );
            return result;
        }

        public BillingCurrency getCurrency()
        {
            return currency;
        }

        public String getPeriod()
        {
            return period;
        }

        public float getPeriodAmount()
        {
            return periodAmount;
        }

        public float getPeriodDiscount()
        {
            return periodDiscount;
        }

        public float getSetupAmount()
        {
            return setupAmount;
        }

        public float getSetupDiscount()
        {
            return setupDiscount;
        }

        public float getTotalAmount()
        {
            return totalAmount;
        }

        public float getTotalDiscount()
        {
            return totalDiscount;
        }

        public void setCurrency( BillingCurrency currency )
        {
            this.currency = currency;
        }

        public void setPeriod( String period )
        {
            this.period = period;
        }

        public void setPeriodAmount( float periodAmount )
        {
            this.periodAmount = periodAmount;
        }

        public void setPeriodDiscount( float periodDiscount )
        {
            this.periodDiscount = periodDiscount;
        }

        public void setSetupAmount( float setupAmount )
        {
            this.setupAmount = setupAmount;
        }

        public void setSetupDiscount( float setupDiscount )
        {
            this.setupDiscount = setupDiscount;
        }

        public void setTotalAmount( float totalAmount )
        {
            this.totalAmount = totalAmount;
        }

        public void setTotalDiscount( float totalDiscount )
        {
            this.totalDiscount = totalDiscount;
        }

    }

    /**
     * Has no equals or hashCode of its own, so prices compare and hash their currency by identity.
     */
    class BillingCurrency
    {
        private String code;
        private int    currencyId;
        private String name;

        public BillingCurrency( )
        {
        }

        public String getCode()
        {
            return code;
        }

        public int getCurrencyId()
        {
            return currencyId;
        }

        public String getName()
        {
            return name;
        }

        public void setCode( String code )
        {
            this.code = code;
        }

        public void setCurrencyId( int currencyId )
        {
            this.currencyId = currencyId;
        }

        public void setName( String name )
        {
            this.name = name;
        }

    }

    /**
     * Serves as the tariff's type; its base is read through getBaseTypeCode and
     * Tariff.getProductBaseCode.
     */
    class TariffParam
    {
        private boolean active;
        private TariffParamProductBase base;
        private String code;
        private String desc;
        private int id;
        private String name;
        private String value;

        public TariffParam( )
        {
        }

        /**
         * Reads base.code directly, so base must be set; this class has no setter for base.
         */
        public String getBaseTypeCode( )
        {
            return( base.code );
        }

        public String getCode()
        {
            return code;
        }

        public String getDesc()
        {
            return desc;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public boolean isActive()
        {
            return active;
        }

        public void setActive( boolean active )
        {
            this.active = active;
        }

        public void setCode( String code )
        {
            this.code = code;
        }

        public void setDesc( String desc )
        {
            this.desc = desc;
        }

        public void setId( int id )
        {
            this.id = id;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public void setValue( String value )
        {
            this.value = value;
        }
    }

    /**
     * Only the code is readable, and there are no setters.
     */
    public class TariffParamProductBase
    {
        private String code;
        private String desc;
        private int    id;
        private String name;

        public String getCode( )
        {
            return( code );
        }
    }

    class TariffIcon
    {
        private String iconB64;
        private String iconUrl;

        public TariffIcon( )
        {
        }

        public String getIconB64()
        {
            return iconB64;
        }

        public String getIconUrl()
        {
            return iconUrl;
        }

        /**
         * Sets the base64 text to an empty string, which differs from the null that getBase64Icon
         * returns when no icon object is set.
         */
        public void setEmptyIcon( )
        {
            iconB64 = "";
        }

        public void setIconB64( String iconB64 )
        {
            this.iconB64 = iconB64;
        }

        public void setIconUrl( String iconUrl )
        {
            this.iconUrl = iconUrl;
        }
    }

    public class TariffStatus
    {
        private String code;
        private int    id;
        private String name;

        public String getCode()
        {
            return code;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public void setCode( String code )
        {
            this.code = code;
        }

        public void setId( int id )
        {
            this.id = id;
        }

        public void setName( String name )
        {
            this.name = name;
        }
    }

    /**
     * Pairs one tariff with result and resultText strings; there are only getters.
     */
    public class TariffJSONWrapper
    {
        private Tariff object;
        private String result;
        private String resultText;

        public Tariff getObject( )
        {
            return( object );
        }

        public String getResult( )
        {
            return( result );
        }

        public String getResultText( )
        {
            return( resultText );
        }
    }

    /**
     * Same shape as TariffJSONWrapper but holding a list of tariffs.
     */
    public class TariffListJSONWrapper
    {
        private ArrayList < Tariff > object;
        private String result;
        private String resultText;

        public ArrayList < Tariff > getObject( )
        {
            return( object );
        }

        public String getResult( )
        {
            return( result );
        }

        public String getResultText( )
        {
            return( resultText );
        }
    }

    /**
     * Null-safe reading of the type name; getProductItemName reads the same value but needs type
     * set.
     */
    public String getTariffBaseName( )
    {
        return( type == null ? null : type.getName( ) );
    }

    public String getProductItemName( )
    {
        return type.getName( );
    }

    public String getProductCode( )
    {
        return type.getCode( );
    }

    public String getBase64Icon( )
    {
        return( icon == null ? null : icon.getIconB64( ) );
    }

    /**
     * Goes through type and then its base, so both must be non-null.
     */
    public String getProductBaseCode( )
    {
        return ( type.base.getCode( ) );
    }

    /**
     * Returns the price's totalAmount, or 0f without a price.
     */
    public float getTariffPrice( )
    {
        return( price == null ? 0f : price.getTotalAmount( ) );
    }

    /**
     * Returns the price's periodAmount, or 0f without a price.
     */
    public float getTariffDefaultPrice( )
    {
        return( price == null ? 0f : price.getPeriodAmount( ) );
    }

    public String getProductItemDesc( )
    {
        return type.getDesc( );
    }

    /**
     * Copies id, code, name, expiration date and type by reference, gives each addon and the price
     * its own copy, and leaves desc, icon, noAddonQty and status at their defaults.
     */
    public Tariff copy( )
    {
        Tariff t = new Tariff( );
        t.id = id;
        t.code = code;
        t.name = name;
        t.type = type;
        t.expirationDate = expirationDate;
        // A null addon list stays null in the copy so that isEqualTo's null checks treat the
        // original and the copy alike.
        if ( addons != null ) for ( TariffAddon d : addons ) t.addons.add( d.copy( ) );
        else t.addons = null;
        t.price = ( price == null ? null : price.copy( ) );
        return t;
    }

    /**
     * Compares only prices, not ids, names or user values; a tariff and its copy compare equal as
     * long as the price has non-null period and currency.
     */
    public boolean isEqualTo( Tariff t )
    {
        if ( t == null ) return false;
        // Both prices must exist, so two tariffs with no price are never equal.
        if ( price == null || t.price == null || !price.equals( t.price ) ) return false;
        // One null and one non-null addon list means not equal; two null lists pass on to the
        // price result.
        if ( ( addons == null && t.addons != null ) || ( addons != null && t.addons ==null ) ) return false;
        if ( addons != null && t.addons != null )
        {
            // Addons are matched by index, so the same addons in a different order are not equal.
            if( addons.size( ) != t.addons.size( ) ) return false;
            for ( int i = 0; i < addons.size( ); i++ )
            {
                TariffAddonPrice p1 = addons.get( i ).getPrice( );
                TariffAddonPrice p2 = t.addons.get( i ).getPrice( );
                // A missing price on this side fails at once; a missing price on the other side
                // fails inside equals, which returns false for null.
                if ( p1 == null || !p1.equals( p2 ) )return false;
            }
        }
        return true;
    }

    /**
     * -1 marks a tariff with no type.
     */
    public int getTypeId( )
    {
        return( type == null ?  -1 : type.getId() );
    }

    /**
     * False both when type is absent and when it is inactive.
     */
    public boolean isTariffActive( )
    {
        return ( type != null && type.isActive( ) );
    }

    public boolean isVehicleTariffActive( )
    {
        return( status != null && status.getId( ) == 1 );
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect this tariff.
     */
    public ArrayList < TariffAddon > getAddons()
    {
        return addons;
    }

    public String getCode()
    {
        return code;
    }

    public String getDesc()
    {
        return desc;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public TariffIcon getIcon()
    {
        return icon;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getNoAddonQty()
    {
        return noAddonQty;
    }

    public ArrayList< TariffParam > getParams()
    {
        return params;
    }

    public TariffAddonPrice getPrice()
    {
        return price;
    }

    public TariffStatus getStatus()
    {
        return status;
    }

    public TariffParam getType()
    {
        return type;
    }

    /**
     * Accepts null, which copy and isEqualTo handle as a missing addon list.
     */
    public void setAddons( ArrayList< TariffAddon > addons )
    {
        this.addons = addons;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public void setIcon( TariffIcon icon )
    {
        this.icon = icon;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    // sets the expiration date
    public void setName( Date expirationDate )
    {
        // Stores the Date reference itself; copy passes the same reference on.
        this.expirationDate = expirationDate;
    }

    public void setNoAddonQty( int noAddonQty )
    {
        this.noAddonQty = noAddonQty;
    }

    /**
     * Replaces the list reference; copy does not carry this list over.
     */
    public void setParams( ArrayList< TariffParam > params )
    {
        this.params = params;
    }

    public void setPrice( TariffAddonPrice price )
    {
        this.price = price;
    }

    public void setStatus( TariffStatus status )
    {
        this.status = status;
    }

    public void setType( TariffParam type )
    {
        this.type = type;
    }

}
