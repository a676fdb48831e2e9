package com.fenvolio.dm.marshaller.impl.java;

import com.fenvolio.dm.common.DMDate;
import com.fenvolio.dm.marshaller.MarshalException;
import com.fenvolio.dm.marshaller.Marshaller;
import com.fenvolio.dm.marshaller.Unmarshaller;
import com.fenvolio.dm.util.logging.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Implements a Java-native data marshalling strategy.
 */
public class JavaMarshaller implements Marshaller, Unmarshaller {

    /**
     * Separate categories let marshal and unmarshal logging be tuned independently of the general
     * log.
     */
    private static final Logger LOG = Logger.getLogger( JavaMarshaller.class );

    /** Marshaller Logger */
    private static final Logger M_LOG = Logger.getLogger( Marshal.class );

    /** Unmarshaller Logger */
    private static final Logger U_LOG = Logger.getLogger( Unmarshal.class );

    /** Serialization ID */
    private static final long serialVersionUID = 1;

    /** Revision ID */
    private static final String VERSION_ID = "$Id: JavaMarshaller.java,v 1.41 2006/08/11 14:57:53 devuser Exp $"; //$NON-NLS-1$

    /** Name to Class map */
    private Map name2Class = new HashMap( );

    /** name to class map reverse */
    private Map class2Name = new HashMap( );

    /** List of all simple types */
    private static final Set SIMPLE_TYPES = new HashSet( );

    /** enum superclass name */
    private static final String ENUM_CLASS_NAME = "java.lang.Enum";
    
    /*
     *  Add the default supported simple types.
     */
    static {

        SIMPLE_TYPES.add( String.class );
        SIMPLE_TYPES.add( Integer.class );
        SIMPLE_TYPES.add( Short.class );
        SIMPLE_TYPES.add( Byte.class );
        SIMPLE_TYPES.add( Character.class );
        SIMPLE_TYPES.add( Long.class );
        SIMPLE_TYPES.add( Float.class );
        SIMPLE_TYPES.add( Double.class );
        SIMPLE_TYPES.add( BigDecimal.class );
        SIMPLE_TYPES.add( BigInteger.class );
        SIMPLE_TYPES.add( Number.class );
        SIMPLE_TYPES.add( Boolean.class );
        SIMPLE_TYPES.add( DMDate.class );

        // add Date types
        SIMPLE_TYPES.add( Date.class );
        SIMPLE_TYPES.add( java.sql.Date.class );
        SIMPLE_TYPES.add( Calendar.class );
    }

    /**
     * Creates new JavaMarshaller.
     */
    public JavaMarshaller( ) {
        this( null );
    }

    /**
     * Creates new JavaMarshaller.
     */
    public JavaMarshaller( Map mappings ) {

        // register any known/supported mappings
        registerDefaultMappings( );

        // Null is treated as no extra mappings. Keys must be Strings and values Classes, or the
        // casts in registerMappings fail.
        HashMap copy = ( ( mappings == null ) ? new HashMap( ) : new HashMap( mappings ) );

        registerMappings( copy );

        if ( LOG.isInfoEnabled( ) ) {
            LOG.info( "Registered mappings [mappings=" + copy + "]" );
        }

    }

    void registerDefaultMappings( ) {

        registerMapping( "dm-date", DMDate.class );

        LOG.info( "Registered default mapping [name=dm-date, value=" + DMDate.class + "]" );
    }
    
    private void registerMappings( HashMap mappings ) {

        Iterator i = mappings.entrySet( ).iterator( );

        while ( i.hasNext( ) ) {

            Map.Entry entry = ( Map.Entry )i.next( );

            registerMapping( ( String )entry.getKey( ), ( Class )entry.getValue( ) );
        }

    }

    /**
     * Registers a tag/class mapping.
     * 
     * @param name The name of the element that identifies the bean.
     * @param clazz The class to be instantiated from the data.
     */
    public void registerMapping( String name, Class clazz ) {

        if ( LOG.isDebugEnabled( ) ) {
            LOG.debug( "Registering mapping [name=" + name + ", class=" + clazz.getName( ) + "}" );
        }

        // verify class has accessible no-arg ctor
        try {

            // unless it is an enum
            if ( !isEnum( clazz ) ) {
                
                // The registered class must have a declared no-arg constructor; getInstance relies
                // on this to rebuild beans.
                Constructor ctors[] = clazz.getDeclaredConstructors( );
                boolean constructable = false;

                for ( int i = 0; i < ctors.length; i++ ) {

                    Constructor ctor = ctors[i];
                    Class parms[] = ctor.getParameterTypes( );
    
                    if ( parms.length <= 0 ) {
                        // Made accessible so private constructors also qualify.
                        ctor.setAccessible( true );
                        // A throwaway instance is built to prove construction works, so the
                        // constructor's side effects run at registration.
                        ctor.newInstance( null );
                        constructable = true;
                        break;
    
                    }
                }

                if ( !constructable ) {
                    throw new InstantiationException( "No no-args ctor found" );
                }
            }
            
        } catch ( Exception e ) {
            // Any failure, including a constructor throwing, is reported as
            // IllegalArgumentException and nothing is registered.
            throw new IllegalArgumentException( "Failed to add mapping [name=" + name + ", class=" + clazz + "]" );
        }

        // A duplicate name or class overwrites the earlier entry. One class under two names leaves
        // class2Name with the last name while name2Class keeps both.
        name2Class.put( name, clazz );

        class2Name.put( clazz, name );
    }

    private static boolean isEnum( Class entry ) {
        List supers = getSupers( entry );
        
        Iterator i = supers.iterator( );
        while ( i.hasNext( ) ) {
            
            Class clazz = (Class) i.next( );
            // Compared by name against every supertype, so any enum type matches.
            if ( ENUM_CLASS_NAME.equals( clazz.getName( ) ) ) {
                return true;

            }
        }
        
        return false;
    }
    
    /**
     * Registers a Java Class/type as &quot;simple&quot;--ie value types or other.
     */
    public void registerSimpleType( Class clazz ) {
        // SIMPLE_TYPES is static, so this affects every instance, and instances of this class are
        // written as toString text.
        SIMPLE_TYPES.add( clazz );
    }

    /**
     * Deconstructs the object into a representative type.
     */
    Object deconstruct( Object bean ) throws Exception {

        // null is not allowed
        if ( bean == null ) {
            throw new IllegalArgumentException( "Cannot deconstruct null object" );
        }

        // if by chance the object is a simple type
        if ( isSimpleType( bean ) ) {

            // handle dates
            if ( bean instanceof Date ) {
                // Dates travel as epoch milliseconds in decimal text, e.g. new Date(1000) becomes
                // "1000".
                return "" + ( ( Date )bean ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof java.sql.Date ) {
                return "" + ( ( java.sql.Date )bean ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof Calendar ) {
                return "" + ( ( Calendar )bean ).getTime( ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof DMDate ) {
                // DMDate is wrapped as {"dm-date": text} so reconstruct can recognise it by that
                // key.
                Map dmdate = new HashMap( );
                dmdate.put( "dm-date", bean.toString( ) );
                return dmdate;
            }

            return bean.toString( );
        }

        Class clazz = bean.getClass( );

        // get the tag name to use for the object
        String name = getName( clazz );

        Map result = new HashMap( );

        // The bean's properties sit under its registered name, giving a single-entry map;
        // reconstruct reads only the first entry, so this wrapper must stay single-entry. An
        // unregistered class gets a null key. Nested beans below this level are stored as bare
        // property maps without a wrapper.
        result.put( name, deconstruct( bean, "  " ) ); //$NON-NLS-1$

        return result;
    }

    /**
     *	Deconstructs a bean irrespective of type.
     */
    Object deconstruct( Object bean, String tab ) throws Exception {

        Class clazz = bean.getClass( );

        // get the tag name to use for the object
        String name = getName( clazz );

        Map results = new HashMap( );

        if ( isSimpleType( clazz ) ) {

            // handle dates
            Object value = null;
            if ( bean instanceof Date ) {
                value = "" + ( ( Date )bean ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof java.sql.Date ) {
                value = "" + ( ( java.sql.Date )bean ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof Calendar ) {
                value = "" + ( ( Calendar )bean ).getTime( ).getTime( ); //$NON-NLS-1$
            } else if ( bean instanceof DMDate ) {
                value = new HashMap( );
                ( ( Map )value ).put( "dm-date", bean.toString( ) );
            } else {
                value = bean.toString( );
            }

            results.put( name, value );

            return results;
        } 
        else if ( bean instanceof Collection ) {
                        
            // collections become plain lists of deconstructed elements
            List list = new ArrayList( );

            Iterator i = ( (Collection) bean ).iterator( );
            while ( i.hasNext( ) ) {
            
                Object value = i.next( );
                // DMDate elements fall through to toString here, unlike bean properties where they
                // become a dm-date map. Elements must not be null: a null is not simple and
                // deconstruct(null, ...) fails on getClass.
                if (  isSimpleType( value ) ) {

                    String val = null;

                    // handle dates
                    if ( value instanceof Date ) {
                        val = "" + ( ( Date )value ).getTime( ); //$NON-NLS-1$
                    } else if ( value instanceof java.sql.Date ) {
                        val = "" + ( ( java.sql.Date )value ).getTime( ); //$NON-NLS-1$
                    } else if ( value instanceof Calendar ) {
                        val = "" + ( ( Calendar )value ).getTime( ).getTime( ); //$NON-NLS-1$
                    } else
                        val = value.toString( );

                    list.add( val );

                } else {
                    list.add( deconstruct( value, tab + tab ) );

                }
            }
            
            
            return list;

        } else if ( bean instanceof Map ) {

            // maps become plain maps with deconstructed values
            Map map = new HashMap( );

            
            Iterator i = ( ( Map )bean ).entrySet( ).iterator( );

            while ( i.hasNext( ) ) {

                Map.Entry entry = ( Map.Entry )i.next( );

                Object key = entry.getKey( );
                Object value = entry.getValue( );

                // Keys are copied as they are, without conversion; values follow the same rules as
                // collection elements, so null values fail.
                if ( isSimpleType( value ) ) {

                    String val = null;

                    // handle dates
                    if ( value instanceof Date ) {
                        val = "" + ( ( Date )value ).getTime( ); //$NON-NLS-1$
                    } else if ( value instanceof java.sql.Date ) {
                        val = "" + ( ( java.sql.Date )value ).getTime( ); //$NON-NLS-1$
                    } else if ( value instanceof Calendar ) {
                        val = "" + ( ( Calendar )value ).getTime( ).getTime( ); //$NON-NLS-1$
                    } else
                        val = value.toString( );

                    map.put( key, val );

                } else {
                    map.put( key, deconstruct( value, tab + tab ) );

                }
            }
            
            return map;

        } 
        
        // check for enum - treat enum as a simple type
        if ( isEnum( bean.getClass( ) ) ) {
            return bean.toString( );
        } 


        // do each bean property etc
        Map properties = PropertyUtils.describe( bean );

        Iterator i = properties.keySet( ).iterator( );
        while ( i.hasNext( ) ) {

            String key = ( String )i.next( );
            Object value = properties.get( key ); //$NON-NLS-1$

            // Null properties are left out, so they are absent from the output rather than mapped
            // to null.
            if ( value == null ) {
                continue;
            }

            // getClass() shows up as a readable "class" property in PropertyUtils.describe and is
            // skipped.
            if ( "class".equals( key ) ) {
                continue;
            }

            if ( isSimpleType( value ) ) {

                Object val = null;

                // handle dates
                if ( value instanceof Date ) {
                    val = "" + ( ( Date )value ).getTime( ); //$NON-NLS-1$
                } else if ( value instanceof java.sql.Date ) {
                    val = "" + ( ( java.sql.Date )value ).getTime( ); //$NON-NLS-1$
                } else if ( value instanceof Calendar ) {
                    val = "" + ( ( Calendar )value ).getTime( ).getTime( ); //$NON-NLS-1$
                } else if ( value instanceof DMDate ) {
                    val = new HashMap( );
                    ( ( Map )val ).put( "dm-date", value.toString( ) );
                } else
                    val = value.toString( );

                results.put( key, val );

                continue;

            } else if ( value.getClass( ).isArray( ) ) {
                Object r = deconstructArray( key, bean, value, tab + tab );

                results.put( key, r );
                continue;

            } else {

                Object r = deconstruct( value, tab + tab );
                String candidateName = getName( value.getClass( ) );
                // When the nested value's class is registered, its registered name replaces the
                // property name as the key, so two properties of the same mapped class collide and
                // only one survives. reconstruct later treats this key both as the registry name
                // and as the property to set, so a round trip works only when the registered name
                // equals the property name.
                key = ( candidateName == null ? key : candidateName );

                results.put( key, r );
            }

        }

        return results;

    }


    /**
     * Deconstructs an array property of the parent into a list, reading it through its getter.
     */
    Object deconstructArray( String property, Object parent, Object bean, String tab ) throws Exception {

        List list = new ArrayList( );

        // invoke the accessor for the object
        String getter = getGetterName( property );
        // The array is read again through its no-arg getter, not taken from the passed value; a
        // property with no public getter fails with IllegalAccessException.
        Method method = getMethod( parent.getClass( ), null, getter );

        // the accessor returns an array
        Object result = invokeMethod( parent, method );
        int length = Array.getLength( result );

        for ( int i = 0; i < length; i++ ) {
        
            // Array.get boxes primitive elements, e.g. an int[] yields Integer, which is a simple
            // type. A null element fails in deconstruct.
            Object value = Array.get( result, i );
            if (  isSimpleType( value ) ) {

                String val = null;

                // handle dates
                if ( value instanceof Date ) {
                    val = "" + ( ( Date )value ).getTime( ); //$NON-NLS-1$
                } else if ( value instanceof java.sql.Date ) {
                    val = "" + ( ( java.sql.Date )value ).getTime( ); //$NON-NLS-1$
                } else if ( value instanceof Calendar ) {
                    val = "" + ( ( Calendar )value ).getTime( ).getTime( ); //$NON-NLS-1$
                } else
                    val = value.toString( );

                list.add( val );

            } else {
                Object complexValue = deconstruct( value, tab + tab );

                list.add( complexValue );
            }

        }

        return list;
    }

    /**
     * Invokes the method on the parent with the given arguments.
     */
    Object invokeMethod( Object parent, Method method, Object[] args ) throws Exception {

        // if the property doesn't have accessors - fail
        if ( method == null ) {
            throw new IllegalAccessException( "No such method [method=" + method + "]" );
        }

        return method.invoke( parent, args );
    }

    /**
     * Invokes the no-arg method on the parent.
     */
    Object invokeMethod( Object parent, Method method ) throws Exception {
        return invokeMethod( parent, method, null );
    }

    private String getAccessorName( String prefix, String attribute ) {

        char nameChars[] = attribute.toCharArray( );
        // upper-case the first character
        char start = nameChars[0];
        // Shifts codes above 96 down by 32 to upper-case the first letter, e.g. "name" ('n' = 110
        // to 'N' = 78) gives "getName". The attribute must be non-empty; an empty string fails on
        // index 0.
        nameChars[0] = ( start > 96 ? ( char )( start - 32 ) : start );

        // form accessor name
        return prefix + new String( nameChars );
    }

    /**
     * Returns the setter method name for the given attribute according to JavaBean conventions.
     */
    private String getSetterName( String attribute ) {

        return getAccessorName( "set", attribute );
    }

    /**
     * Returns the getter method name for the given attribute according to JavaBean conventions.
     */
    private String getGetterName( String attribute ) {

        return getAccessorName( "get", attribute );
    }

    static List getSupers( Class clazz ) {

        /*
         * 1. given a null class, return a list with null
         * 2. given a non-null class return a list with all interfaces implemented
         * 3. return a list with all superclass up to the super Object
         */

        if ( clazz == null ) {

            List l = new ArrayList( );
            l.add( null );

            return l;
        }

        // Order matters to getMethod: direct interfaces first, then the class, then each
        // superclass up to Object. Interfaces have no superclass, so the loop stops at the null
        // check.
        Class interfaces[] = clazz.getInterfaces( );

        List classes = new ArrayList( Arrays.asList( interfaces ) );
        classes.add( clazz );

        while ( !clazz.equals( Object.class ) ) {

            clazz = clazz.getSuperclass( );

            if ( clazz == null ) {
                break;
            }

            classes.add( clazz );
        }

        return classes;
    }

    Method getMethod( Class clazz, Class arg, String name ) throws Exception {

        // The argument's candidates run in getSupers order: its directly declared interfaces, then
        // the class itself, then its superclasses. Interfaces of superclasses are not tried. A
        // null arg becomes a single null entry, which selects the no-arg lookup below.
        List classes = getSupers( clazz );
        List args = getSupers( arg );
        
        Iterator i = classes.iterator( );
        while ( i.hasNext( ) ) {

            Class c = ( Class )i.next( );

            Iterator j = args.iterator( );
            while ( j.hasNext( ) ) {

                Class a = ( Class )j.next( );

                try {
                    Method m = null;

                    if ( a == null ) {
                        m = c.getMethod( name, null );
                    } else {
                        m = c.getMethod( name, new Class[] { a } );
                    }

                    // The first (class, argument) pair that resolves wins; returns null when none
                    // does, which invokeMethod turns into IllegalAccessException.
                    return m;

                } catch ( Exception e ) {
                    // swallow - the try'll get fired again
                }
            }

        }

        return null;
    }

    /**
     * Determines whether the value specified is a simple type or not.
     * 
     * @param value
     *            The value to test against to see if it's a simple type.
     */
    boolean isSimpleType( Object value ) {

        // validate from SIMPLE TYPES list; Calendar is abstract, so its subclasses count too
        return ( ( value != null ) && ( SIMPLE_TYPES.contains( value.getClass( ) ) || value instanceof Calendar ) );
    }

    /**
     * Reconstructs the object into the Java object from its representative type. 
     */
    Object reconstruct( Object item ) throws Exception {

        // simple types are returned directly (dates rebuilt, others as strings)
        if ( isSimpleType( item ) ) {

            // handle dates
            if ( item instanceof Date ) {
                return new Date( ( ( Date )item ).getTime( ) );
            } else if ( item instanceof java.sql.Date ) {
                return new java.sql.Date( ( ( java.sql.Date )item ).getTime( ) );
            } else if ( item instanceof Calendar ) {
                Calendar cal = Calendar.getInstance( );
                cal.setTimeInMillis( ( ( Calendar )item ).getTimeInMillis( ) ); //$NON-NLS-1$
                return cal;
            }

            return item.toString( );
        }

        Map results = ( Map )item;
        // A null item also lands here, because isSimpleType rejects null before the cast.
        if ( results == null || results.isEmpty( ) ) {
            throw new IllegalArgumentException( "Cannot reconstruct null/empty map" );
        }

        // Only the first entry is read; further entries are ignored. The "dm-date" key is checked
        // before the registry, so it wins even if a caller registered another class under that
        // name.
        Map.Entry entry = ( Map.Entry )results.entrySet( ).iterator( ).next( );

        String key = ( String )entry.getKey( );

        if ( "dm-date".equals( key ) ) {
            return new DMDate( ( String )entry.getValue( ) );
        }
        
        Class clazz = getClass( key );
        if ( clazz == null ) {
            // An unregistered key yields the raw value unchanged, with no bean built.
            return entry.getValue( );
        }

        Object instance = getInstance( clazz );

        Map value = ( Map )entry.getValue( );
        return reconstruct( instance, value );
    }

    boolean isOfType( Object bean, String property, Class type ) throws Exception {

        try {
            // Only fields declared directly on the bean's class are seen, and the type must match
            // exactly; an inherited field or a differently named field gives false, and the caller's
            // date handling is skipped.
            Field field = bean.getClass( ).getDeclaredField( property );

            return ( field.getType( ) == type );

        } catch ( NoSuchFieldException e ) {

            if ( LOG.isDebugEnabled( ) ) {
                LOG.debug( "Failed to introspect field [bean=" + bean.getClass( ).getName( ) + ", property=" + property + ", type=" + type.getName( ) + "]" );
            }
        }

        // failed
        return false;
    }

    /**
     * Populates the bean's properties from the given property map.
     */
    Object reconstruct( Object bean, Map properties ) throws Exception {

        for ( Iterator i = properties.keySet( ).iterator( ); i.hasNext( ); ) {

            String propertyKey = ( String )i.next( );
            Object value = properties.get( propertyKey );

            if ( isSimpleType( value ) ) {

                Object setValue = value;

                // handle DMDate
                if ( isOfType( bean, propertyKey, DMDate.class ) ) {
                    setValue = new DMDate( value.toString( ) );

                // handle other Date/Calendar/etc types
                } else if ( isOfType( bean, propertyKey, Date.class ) ) {
                    setValue = new Date( Long.parseLong( value.toString( ) ) );
                } else if ( isOfType( bean, propertyKey, java.sql.Date.class ) ) {
                    setValue = new java.sql.Date( Long.parseLong( value.toString( ) ) ); //$NON-NLS-1$
                } else if ( isOfType( bean, propertyKey, Calendar.class ) ) {
                    Calendar cal = Calendar.getInstance( );
                    cal.setTime( new Date( Long.parseLong( value.toString( ) ) ) ); //$NON-NLS-1$
                    setValue = cal;
                }

                // other text is converted to the property's type, e.g. int, boolean or an enum
                Class type = PropertyUtils.getPropertyType( bean, propertyKey );
                if ( type != null && !type.isInstance( setValue ) ) {
                    setValue = ( isEnum( type ) ? Enum.valueOf( type, value.toString( ) ) : ConvertUtils.convert( value.toString( ), type ) );
                }

                PropertyUtils.setProperty( bean, propertyKey, setValue );

                continue;
            }

            String setterName = getSetterName( propertyKey );
            
            if ( value instanceof Collection ) {
                
                Collection list = ( Collection )value;
                // Only simple elements are kept, each converted to a String; nested maps or beans
                // in the list are dropped. The setter is looked up with ArrayList as its argument
                // type.
                Collection results = new ArrayList( );
                
                Iterator j = list.iterator( );
                while ( j.hasNext( ) ) {
                        
                    Object o = j.next( );
                    if ( isSimpleType( o ) ) {
                        String val = null;
    
                        // handle dates
                        if ( o instanceof Date ) {
                            val = "" + ( ( Date )o ).getTime( ); //$NON-NLS-1$
                        } else if ( o instanceof java.sql.Date ) {
                            val = "" + ( ( java.sql.Date )o ).getTime( ); //$NON-NLS-1$
                        } else if ( o instanceof Calendar ) {
                            val = "" + ( ( Calendar )o ).getTime( ).getTime( ); //$NON-NLS-1$
                        } else
                            val = o.toString( );

                        results.add( val );
                    }
                }    

                // retrieve setter method
                Method method = getMethod( bean.getClass( ), results.getClass( ), setterName );
                
                invokeMethod( bean, method, new Object[] { results } );
            }
            
            if ( value instanceof Map ) {
    
                Class clazz = getClass( propertyKey );

                // handle DMDate object
                Set valueMap = ( ( Map )value ).keySet( );
                boolean isDMDate = false;

                if ( !valueMap.isEmpty( ) ) {
                    // Whether the value is a DMDate is decided by its first key alone, matching
                    // the single-entry map deconstruct builds for DMDate properties.
                    isDMDate = "dm-date".equals( valueMap.iterator( ).next( ) );
                }

                // handle DMDate
                if ( isDMDate ) {

                    Object results = ( ( Map )value ).get( "dm-date" );

                    // retrieve setter method
                    Method m = getMethod( bean.getClass( ), DMDate.class, setterName );
                    invokeMethod( bean, m, new Object[] { new DMDate( ( String )results ) } );

                    continue;

                } else if ( clazz != null ) {

                    Object instance = getInstance( clazz );

                    Object results = reconstruct( instance, ( Map )value );

                    // retrieve setter method
                    Method m = getMethod( bean.getClass( ), results.getClass( ), setterName );
                    invokeMethod( bean, m, new Object[] { results } );

                    continue;

                } else {
                    // unmapped map values are not set on the bean

                    Map map = ( Map )value;
                    Map results = new HashMap( );

                    for ( Iterator j = map.keySet( ).iterator( ); j.hasNext( ); ) {

                        String name = ( String )j.next( );
                        Object o = map.get( name );
                    }
                }
            }
        }

        return bean;
    }

    private Object getInstance( Class clazz ) throws Exception {

        // Uses the first declared no-arg constructor, including private ones; a new instance is
        // built on every call.
        Constructor ctors[] = clazz.getDeclaredConstructors( );
        Constructor ctor = null;

        boolean constructable = false;
        for ( int i = 0; i < ctors.length; i++ ) {

            ctor = ctors[i];
            Class parms[] = ctor.getParameterTypes( );

            if ( parms.length <= 0 ) {
                ctor.setAccessible( true );
                constructable = true;

                break;

            }
        }

        if ( !constructable ) {
            throw new InstantiationException( "No no-args ctor found" );
        }

        return ctor.newInstance( null );

    }

    private Class getClass( String name ) throws Exception {
        // Returns null for an unregistered name, which callers treat as "not mapped".
        return ( Class )name2Class.get( name );
    }

    private String getName( Class clazz ) throws Exception {
        // Returns null for an unregistered class.
        return ( String )class2Name.get( clazz );
    }

    static void dump( Collection collection, String tab ) {
        Iterator i = collection.iterator( );
        while ( i.hasNext( ) ) { 
            
            Object value = i.next( );
            
            if ( value instanceof Collection ) {
                // Each nesting level adds one space; leaf values print with the indent doubled.
                dump( ( Collection )value, tab + " " );
            } else if ( value instanceof Map ) {
                dump( ( Map )value, tab + " " );
            } else {
                System.out.println( tab + tab + value );
            }
            

        }
    }
    
    /** Dumps the structure of a map with String keys to standard output. */
    public static void dump( Map map, String tab ) {

        Iterator i = map.keySet( ).iterator( );
        while ( i.hasNext( ) ) {

            // Keys must be Strings or the cast fails.
            String key = ( String )i.next( );
            Object value = map.get( key );

            System.out.print( tab + key + ":\n" );
            
            if ( value instanceof Collection ) {
                dump( ( Collection )value, tab + " " );
            } else if ( value instanceof Map ) {
                dump( ( Map )value, tab + " " );
            } else {
                System.out.println( tab + tab + value );
            }
        }
    }

    /**
     * @param payload
     *            The object to marshal.
     * @return Returns the deconstructed representation of the object.
     */ 
    public Object marshal( Object payload ) {

        if ( M_LOG.isDebugEnabled( ) ) {
            // With debug on, a null payload fails here with NullPointerException before reaching
            // deconstruct.
            M_LOG.debug( "Marshalling object [type=" + payload.getClass( ).getName( ) + "]" ); //$NON-NLS-1$
        }

        try {

            return deconstruct( payload );

        } catch ( Exception e ) {
            // All checked and unchecked failures from deconstruct are wrapped, including the
            // IllegalArgumentException for null.
            throw new MarshalException( "Failed to marshal object", e );
        }

    }

    /**
     * @param object
     *            The object that was originally marshalled
     * @return Returns the unmarshalled bean
     */
    public Object unmarshal( Object object ) {

        if ( U_LOG.isDebugEnabled( ) ) {
            U_LOG.debug( "Unmarshalling object [object=" + object + "]" ); //$NON-NLS-1$
        }

        try {

            return reconstruct( object );

        } catch ( Exception e ) {
            // The input is included in the message, so its toString runs on failure.
            throw new MarshalException( "Failed to unmarshal object [object=" + object + "]", e );
        }
    }

    /** Marker class used as the logging category for marshalling */
    private static class Marshal {
        // marker class
    }

    /** Marker class used as the logging category for unmarshalling */
    private static class Unmarshal {
        // marker class
    }

}
