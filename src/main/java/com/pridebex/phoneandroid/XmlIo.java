/*
 * Builds an XML element tree in a flat array and serializes it to text. Entries are kept in
 * document order, each with a packed descriptor and a string; a tag's count covers all its
 * descendants, so its subtree fills the next count slots. add only appends, and the parent's
 * subtree must end at the array end, so callers build depth-first: a tag, then its attributes,
 * content and children. encode_to_string walks this layout recursively, writing escaped attributes
 * into the start tag, then child tags and content.
 */
package com.pridebex.phoneandroid;

public class XmlIo {
    public static final int XML_ROOT_TAG = 	  0xffff;
    public static final int XML_NO_TAG =		  0xffff;
    public static final int XML_FLAG_COMPLETE =   0x0001;
    public static final int XML_TYPE_TAG =		  0x0;
    public static final int XML_TYPE_ATTRIB = 	  0x1;
    public static final int XML_TYPE_ATTRIB_VALUE = 0x2;
    public static final int XML_TYPE_CONTENT =		0x3;	
    public static final int XML_TYPE_HREF =			0x5;	
    public static final int XML_TYPE_ANY =			0xff;	
    public static final int XML_ERROR_INCOMPLETE =  0x1;
    public static final int XML_ERROR_FATAL = 		0x2;

    private static final int XML_MAX_ID = 32;
    private static final int XML_MAX_TAG = 3 * 1024;

    private XmlContent[] content = new XmlContent[XML_MAX_TAG];
    /**
     * Number of entries in use; slots 0 to index - 1 are filled with no gaps.
     */
    private int index;
    private int error;
    
    private class XmlContent {
        /**
         * Bit layout: type in bits 0-3, count in 4-15, href in 16-18, the complete flag in 19 and
         * the parent id in 20-31.
         */
        private int desc;
        public String info; 
	
        /**
         * For tags count is the descendant entry count. For attributes, values and content it is
         * the string length in 12 bits; encoding reads the string itself.
         */
        public int get_type() { return ( desc & 0xf ); }
        public int get_count() { return ( ( desc >> 4 ) & 0xfff ); }
        public int get_href() { return ( ( desc >> 16 ) & 7 ); }
        public int get_flags() { return ( ( desc >> 19 ) & 1 ); }
        public int get_base() { return ( ( desc >> 20 ) & 0xfff ); }
	
        public void set_type( int type ) { desc &= ~0xf; desc |= type; }
        public void set_count( int count ) { desc &= ~0xfff0; desc |= ( count << 4 ); }
        public void set_href( int href ) { desc &= ~0x70000; desc |= ( href << 16 ); }
        public void set_flags( int flags ) { desc &= ~0x80000; desc |= ( flags << 19 ); }
        /**
         * Keeps the low 20 bits and shifts base into the top 12; higher bits of base fall off the
         * int, so 0xffff is stored as 0xfff.
         */
        public void set_base( int base ) { desc &= 0xfffff; desc |= ( base << 20 ); }
        public void set_desc( int type, int count, int href, int flags, int base ) {
            desc = type | ( count << 4 ) | ( href << 16 ) | ( flags << 19 ) | ( base << 20 );
        }
    };
	
    /**
     * A node is appended only if its slot, directly after base's subtree, is the array end and
     * the array is not full. The base must be the last open element. Otherwise nothing is added
     * and 0 is returned, the same id as the first entry.
     */
    public int add( int type, int base, String s) {
        int i;
        int id;

        // A base at or above index, such as XML_ROOT_TAG, has no parent entry, so the slot is 0;
        // this matches index only while the array is empty.
        if (base >= index){
            i = 0;
        }
        else{
            i = base + content[base].get_count() + 1;
        }
	
		if(i == index && index < XML_MAX_TAG){
		    id = i;
		    content[id] = new XmlContent();
	
	        content[id].set_desc(type, type == XML_TYPE_TAG ? 0 : s.length() & 0xfff, 0, 0, base);
	        content[id].info = s;
	
			// increment the child count of every enclosing element
			i = base;
			// Walks up the parent chain, adding one to each count. The root's base reads back as
			// 0xfff, which is never below index (at most 3072), and that ends the walk. Example:
			// after add_tag(XML_ROOT_TAG, "a") and add_tag(0, "b"), adding content under 1 raises
			// b's count to 1 and a's to 2.
			while(i < index){
			    content[i].set_count(content[i].get_count() + 1);
			    i = content[i].get_base();
			}
			index++;
			return id;
		}
		return 0;
    }

    public void set_complete( int base )
    {
        content[base].set_flags( XML_FLAG_COMPLETE );
    }

    public int get_base( int base )
    {
        return content[base].get_base();
    }

    public int add_tag( int base, final String name )
    {
        return add( XML_TYPE_TAG, base, name );
    }
    
    public void add_attrib( int base, final String name, final String value )
    {
        add( XML_TYPE_ATTRIB, base, name );
        add( XML_TYPE_ATTRIB_VALUE, base, value );
    }
    
    public void add_attrib_bool( int base, final String name, boolean b )
    {
        add( XML_TYPE_ATTRIB, base, name );
        add( XML_TYPE_ATTRIB_VALUE, base, b ? "true" : "false" );
    }
    
    public void add_attrib_int( int base, final String name, int c, StringBuilder value )
    {
    	// The value is only the text appended after the builder's old length, so the caller's
    	// builder keeps everything earlier calls added; e.g. value "12" and c = 5 store "5".
    	int l = value.length();
        add( XML_TYPE_ATTRIB, base, name );
        add( XML_TYPE_ATTRIB_VALUE, base, value.append(c).substring(l) );
    }
    
    public void add_attrib_unsigned( int base, final String name, int c, StringBuilder value )
    {
    	int l = value.length();
        add( XML_TYPE_ATTRIB, base, name );
        // Example: c = -1 becomes -1 + 4294967296 = 4294967295.
        if(c >= 0){
            add( XML_TYPE_ATTRIB_VALUE, base, value.append(c).substring(l) );
        }
        else{
            // negative values are written as unsigned 32 bit numbers
            add( XML_TYPE_ATTRIB_VALUE, base, value.append(c+0x100000000L).substring(l) );
        }
            
    }
    
    public void add_attrib_string( int base, final String name, final String str, StringBuilder value )
    {
    	int l = value.length();
        add( XML_TYPE_ATTRIB, base, name );
        add( XML_TYPE_ATTRIB_VALUE, base, value.append(str).substring(l) );
    }
    
    public void add_content( int base, final String s )
    {
        add( XML_TYPE_CONTENT, base, s );
    }

    /**
     * Writes entry current; for a tag this includes its attributes and whole subtree, so calling
     * it with id 0 emits the full document.
     */
    public void encode_to_string( int current, StringBuilder str )
    {
        int i = 0;
        boolean empty;
	
    	switch (content[current].get_type()) {
    	case XML_TYPE_CONTENT:
			str.append(content[current].info);
			break;
		
		case XML_TYPE_ATTRIB_VALUE:
			str.append('"');
			for (i = 0; i < content[current].info.length(); ++i) {
				switch (content[current].info.charAt(i)) {
				case '&':
					str.append("&amp;");
					break;
				case '<':
					str.append("&lt;");
					break;
				case '>':
					str.append("&gt;");
					break;
				case '"':
					str.append("&quot;");
					break;
				case '\'':
					str.append("&apos;");
					break;
				case '\r':
					str.append("&#xD;");
					break;
				case '\n':
					str.append("&#xA;");
					break;
				default:
					str.append(content[current].info.charAt(i));
					break;
				}
			}
			str.append('"');
			break;
		
		// An attribute is written only when its name is non-empty, since its count is the name
		// length. Its value must be the very next entry, which is where add_attrib stores it.
		case XML_TYPE_ATTRIB:
			if (content[current].get_count() != 0) {
				str.append(' ');
				str.append(content[current].info);
				str.append('=');
				encode_to_string(current + 1, str);
			}
			break;
		
		case XML_TYPE_TAG:
			empty = true;
			str.append('<');
			str.append(content[current].info);
			i = 0;
			// First pass writes attributes into the start tag and looks for any child tag or
			// content. A child tag is skipped whole via count + 1, and attribute values are
			// stepped over one by one.
			while (i < (content[current].get_count())) {
				if (content[current + i + 1].get_type() == XML_TYPE_ATTRIB) {
					encode_to_string(current + i + 1, str);
					i++;
				} else if (content[current + i + 1].get_type() == XML_TYPE_CONTENT) {
					empty = false;
					i++;
				} else if (content[current + i + 1].get_type() == XML_TYPE_TAG) {
					empty = false;
					i += content[current + i + 1].get_count() + 1;
				} else {
					i++;
				}
			}
			// With no content or child tags the start tag self-closes, e.g. <a x="1"/>; with
			// content "hi" the result is <a x="1">hi</a>.
			if (empty == true) {
				str.append('/');
				str.append('>');
			} else {
				str.append('>');
				i = 0;
				// Second pass emits child tags and content in array order, again skipping each
				// child tag's subtree. Content is written as stored, without the escaping applied
				// to attribute values.
				while (i < content[current].get_count()) {
					if (content[current + i + 1].get_type() == XML_TYPE_TAG) {
						encode_to_string(current + i + 1, str);
						i += content[current + i + 1].get_count() + 1;
					} else if (content[current + i + 1].get_type() == XML_TYPE_CONTENT) {
						encode_to_string(current + i + 1, str);
						i++;
					} else {
						i++;
					}
				}
				str.append('<');
				str.append('/');
				str.append(content[current].info);
				str.append('>');
			}
			break;
		}
	}

}
