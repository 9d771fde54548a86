package com.pridebex.androidilib;

public class JsonIo {
	// JSON data tree test string
	// { "test":{"woop":true,"joe":false,"sub":{"blah":4},"list":[1,2,"3"]} }

	public final static int JSON_ID_NONE = 65535;
	public final static int JSON_ID_ROOT = 65535;

	public final static int JSON_TYPE_ANY = 255;

	// Object types
	public final static int JSON_TYPE_OBJECT = 0;
	public final static int JSON_TYPE_ARRAY = 1;
	public final static int JSON_TYPE_VALUE = 2;

	// Object flags
	public final static int JSON_FLAG_QUOTED = 1; 
	public final static int JSON_FLAG_INCOMPLETE = 2;
	
	// Item descriptor layout:
	//			bit 31-20: parent ID (12 bit)
	//			bit 19-18: flags
	//			bit 17-2:  number of contained items (values: string length)
	//			bit 1-0:   type (0=Object/1=Array/2=Value)

	private final static int JSON_MAX_ITEM = 3072;        // maximum number of items per JSON data tree

	private class JsonContent {
		private int desc;
		public String name;
		public String info;
		
		public int get_type() { return desc & 0x3; }
		public int get_count() { return (desc >> 2) & 0xffff; }
		public int get_flags() { return (desc >> 18) & 0x03; }
		public int get_base() { return (desc >> 20) & 0xfff; }
		public void set_type(int type) { desc = (desc & ~0x3) | type; }
		public void set_count(int count) { desc = (desc & ~(0xffff << 2)) | (count << 2); }
		public void set_flags(int flags) { desc = (desc & ~(0x03 << 18)) | (flags << 18); }
		public void set_base(int base) { desc = (desc & ~(0xfff << 20)) | (base << 20); }
		public void set_desc(int type, int count, int flags, int base) { desc = type | (flags << 18) | ((count & 0xffff) << 2) | (base << 20); }
	}
	private JsonContent content[] = new JsonContent[JSON_MAX_ITEM];		// content of a JSON object

	private int index;      // number of used entries in content

	// Initialization to empty content
	public void reset()
	{
		index = 0;
		content = new JsonContent[JSON_MAX_ITEM];

	}

	// add item to content, returns ID, or 0 if an error occured
	public int add(int type, int flags, int parent_id, String name, String info)
	{
		boolean root_added = parent_id >= index;
		int id = root_added ? 0 : parent_id + content[parent_id].get_count() + 1;
		if (id != index) return 0;  // items can only be appended behind the last child of the parent
		if (index >= JSON_MAX_ITEM) return 0;  // no space left in the data tree

		content[id] = new JsonContent();
		content[id].set_desc(type, type == JSON_TYPE_OBJECT || type == JSON_TYPE_ARRAY ? 0 : info.length(), flags, parent_id);
		content[id].name = name;
		content[id].info = info;

		// update the item count of all ancestors
		for (int p = parent_id; p < index; p = content[p].get_base())
		{
			content[p].set_count(content[p].get_count() + 1);
		}
		index++;

		return id;
	}

	// add child items to the given parent
	public int add_object(int id, String name)
	{
		return add(JSON_TYPE_OBJECT, 0, id, name, null);
	}
	public int add_array(int id, String name)
	{
		return add(JSON_TYPE_ARRAY, 0, id, name, null);
	}
	public void add_string(int id, String name, String value)
	{
		if (value != null) add(JSON_TYPE_VALUE, JSON_FLAG_QUOTED, id, name, value);
	}
	public void add_json(int id, String name, String value)
	{
		if (value != null) add(JSON_TYPE_VALUE, 0, id, name, value);
	}
	public void add_int(int id, String name, int value)
	{
		add(JSON_TYPE_VALUE, 0, id, name, String.valueOf(value));
	}
	public void add_unsigned(int id, String name, int value)
	{
		if (value >= 0) add(JSON_TYPE_VALUE, 0, id, name, String.valueOf(value));
		else add(JSON_TYPE_VALUE, 0, id, name, String.valueOf((long)value + 0x100000000L));
	}
	public void add_bool(int id, String name, boolean value)
	{
		add(JSON_TYPE_VALUE, 0, id, name, value ? "true" : "false");
	}

	// build JSON string
	public int encode_to_string(int id, StringBuilder json)
	{
		int cnt = 1;  // one item encoded
		switch (content[id].get_type())
		{
		case JSON_TYPE_OBJECT:
		{
			json.append('{');
			for (int q = 0; q < content[id].get_count(); )
			{
				if (content[id + q + 1].get_type() == JSON_TYPE_VALUE && content[id + q + 1].info == null)
				{
					q++;
					continue;
				}

				if (q != 0)
				{
					json.append(',');
				}
				json.append('\"');
				json.append(content[id + q + 1].name);
				json.append('\"');
				json.append(':');
				int c = encode_to_string(id + q + 1, json);
				q += c;
				cnt += c;
			}
			json.append('}');
			break;
		}
		case JSON_TYPE_ARRAY:
		{
			json.append('[');
			for (int q = 0; q < content[id].get_count(); )
			{
				if (q != 0)
				{
					json.append(',');
				}
				int c = encode_to_string(id + q + 1, json);
				q += c;
				cnt += c;
			}
			json.append(']');
			break;
		}
		case JSON_TYPE_VALUE:
		{
			if ((content[id].get_flags() & JSON_FLAG_QUOTED) != 0)
			{
				json.append('\"');    // add leading quotation mark
				for (int q = 0; q < content[id].info.length(); q++)
				{
					char c = content[id].info.charAt(q);
					switch(c)
					{
					case '\"':
						json.append("\\\"");
						break;
					case '\\':
						json.append("\\\\");
						break;
					case '\b':
						json.append("\\b");
						break;
					case '\f':
						json.append("\\f");
						break;
					case '\n':
						json.append("\\n");
						break;
					case '\r':

						json.append("\\r");
						break;
					case '\t':
						json.append("\\t");
						break;
					case 0:
						json.append("\\u0000");
						break;
					case 1:
						json.append("\\u0001");
						break;
					case 2:
						json.append("\\u0002");
						break;
					case 3:
						json.append("\\u0003");
						break;
					case 4:
						json.append("\\u0004");
						break;
					case 5:
						json.append("\\u0005");
						break;
					case 6:
						json.append("\\u0006");
						break;
					case 7:
						json.append("\\u0007");
						break;
					case 11:
						json.append("\\u000b");
						break;
					case 14:
						json.append("\\u000e");
						break;
					case 15:
						json.append("\\u000f");
						break;
					case 16:
						json.append("\\u0010");
						break;
					case 17:
						json.append("\\u0011");
						break;
					case 18:
						json.append("\\u0012");
						break;
					case 19:
						json.append("\\u0013");
						break;
					case 20:
						json.append("\\u0014");
						break;
					case 21:
						json.append("\\u0015");
						break;
					case 22:
						json.append("\\u0016");
						break;
					case 23:
						json.append("\\u0017");
						break;
					case 24:
						json.append("\\u0018");
						break;
					case 25:
						json.append("\\u0019");
						break;
					case 26:
						json.append("\\u001a");
						break;
					case 27:
						json.append("\\u001b");
						break;
					case 28:
						json.append("\\u001c");
						break;
					case 29:
						json.append("\\u001d");
						break;
					case 30:
						json.append("\\u001e");
						break;
					case 31:
						json.append("\\u001f");
						break;
					default:
						json.append(c);
						break;
					}
				}
				json.append('\"');  // add trailing quotation mark
			}
			else    // do not add quotation mark to unquoted values
			{
				json.append(content[id].info);
			}
			break;
		}
		}
		return cnt;
	}

	// build JSON string starting at the first item
	public void encode(StringBuilder json)
	{
		if (index != 0) encode_to_string(0, json);
	}

	// next index from JSON tree
	private int nextindex(int n)
	{
		if (content[n].get_type() == JSON_TYPE_OBJECT || content[n].get_type() == JSON_TYPE_ARRAY) return n + content[n].get_count() + 1;
		return n + 1;
	}

	// first index of object, array or value in JSON strucuture/string
	private int get_first(int type, int id)
	{
		int n, lastn;
		if (id == JSON_ID_ROOT)
		{
			if (index == 0) return JSON_ID_NONE;
			n = 0;
			lastn = index - 1;
		}
		else
		{
			n = id + 1;
			lastn = id + content[id].get_count();
		}
		while (n <= lastn && type != JSON_TYPE_ANY && content[n].get_type() != type)
		{
			n = nextindex(n);
		}
		if (n > lastn) return JSON_ID_NONE;
		else return n;
	}

	// accessors for a single item
	String get_name(int id)
	{
		return content[id].name;
	}

	String get_info(int id)
	{
		return content[id].info;
	}

	int get_flags(int id)
	{
		return content[id].get_flags();
	}

	int get_next(int type, int id, int child_id)
	{
		int n, lastn;
		if (id == JSON_ID_ROOT)
		{
			lastn = index - 1;
		}
		else
		{
			lastn = id + content[id].get_count();
		}
		n = nextindex(child_id);
		while (n <= lastn && type != JSON_TYPE_ANY && content[n].get_type() != type)
		{
			n = nextindex(n);
		}
		if (n > lastn) return JSON_ID_NONE;
		else return n;
	}

	int get_id(int type, int id, int flags, String name)
	{
		int n = get_first(type, id);
		if (name == null)
		{
			while (n != JSON_ID_NONE && ((content[n].get_flags() != flags || content[n].name != null)))
			{
				n = get_next(type, id, n);
			}
		}
		else
		{
			while (n != JSON_ID_NONE && ((content[n].get_flags() != flags || content[n].name == null || !content[n].name.equals(name))))
			{
				n = get_next(type, id, n);
			}
		}
		return n;
	}

	// get value
	public String get_value(int id, int flags, String name)
	{
		int n = get_id(JSON_TYPE_VALUE, id, flags, name);
		return (n == JSON_ID_NONE ? null : content[n].info);
	}

	// get object
	public int get_object(int id, String name)
	{
		return get_id(JSON_TYPE_OBJECT, id, 0, name);
	}

	// get array
	int get_array(int id, String name)
	{
		return get_id(JSON_TYPE_ARRAY, id, 0, name);
	}
	public String get_string(int id, String name)
	{
		return get_value(id, JSON_FLAG_QUOTED, name);
	}

	// check if JSON character is a whitespace
	boolean whitespace(char c)
	{
		return (c == ' ') || (c == 13) || (c == 10) || (c == '\t');
	}

	// check if JSON 'character sequence' is an unquoted string
	boolean unquoted(char c)
	{
		return c == '-' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	// skip whitespaces
	int skip_whitespace(String json, int l)
	{
		while (l < json.length() && whitespace(json.charAt(l))) l++;
		return l;
	}

	// append to str and un-escape JSON string (assumes l pointing to first character of JSON string without quotation marks)
	int unescape(String json, int l, StringBuilder str)
	{
		while (l < json.length())
		{
			char c;
			c = json.charAt(l);
			if (c == '\"') break;     // end of quoted string

			if (c == '\\')
			{
				if (l + 1 == json.length()) return json.length();
				l++;
				switch (json.charAt(l))
				{
				case '\"':
					str.append("\"");
					break;
				case '\\':
					str.append("\\");
					break;
				case '/':
					str.append("/");
					break;
				case 'b':
					str.append("\b");
					break;
				case 'f':
					str.append("\f");
					break;
				case 'n':
					str.append("\n");
					break;
				case 'r':
					str.append("\r");
					break;
				case 't':
					str.append("\t");
					break;
				case 'u':
					if (l + 5 <= json.length() && json.substring(l + 1, l + 5).matches("[0-9a-fA-F]{4}"))
					{
						int u = Integer.parseInt(json.substring(l + 1, l + 5), 16);
						str.append((char) u);
					}
					else
					{
						return json.length();
					}
					l += 4;
					break;
				}
			}
			else
			{
				str.append(c);
			}
			l++;
		}
		return l;
	}

	// read JSON structures (recursive function)
	// returns 'l'-pointer pointing to next item after reading JSON structure
	// if 'len+1' is returned the JSON structure is invalid
	int read(String json, int l, int parent_id, String name) 
	{
		l = skip_whitespace(json, l);

		if (l == json.length()) return parent_id == JSON_ID_ROOT ? l : json.length() + 1;   // empty string -> 'OK' on root level only, otherwise error
		if (index >= JSON_MAX_ITEM) return json.length() + 1;   // too many items for the data tree
		if (json.charAt(l) == '{')  // object
		{
			l++;
			int id = index;
			content[id] = new JsonContent();
			content[id].set_desc(JSON_TYPE_OBJECT, 0, 0, parent_id);
			content[id].name = name;
			content[id].info = null;
			index++;
			while (true)
			{
				l = skip_whitespace(json, l);
				if (l >= json.length()) return json.length() + 1;
				if (json.charAt(l) == '}')
				{
					content[id].set_count(index - id - 1);
					return l + 1;
				}
				if (index != id + 1)     // not the first child in object?
				{
					if (json.charAt(l) != ',') return json.length() + 1;
					l++;
				}
				l = skip_whitespace(json, l);
				if (l >= json.length()) return json.length() + 1;
				if (json.charAt(l) != '\"') return json.length() + 1;
				StringBuilder childname = new StringBuilder();
				l = unescape(json, l + 1, childname);
				if (l == json.length()) return json.length() + 1;
				l = skip_whitespace(json, l + 1);
				if (l >= json.length()) return json.length() + 1;
				if (json.charAt(l) != ':') return json.length() + 1;
				l = read(json, l + 1, id, childname.toString());
				if (l >= json.length()) return json.length() + 1;
			}
		}
		else if (json.charAt(l) == '[')  // array
		{
			l++;

			int id = index;
			content[id] = new JsonContent();
			content[id].set_desc(JSON_TYPE_ARRAY, 0, 0, parent_id);
			content[id].name = name;
			content[id].info = null;
			index++;
			while (true)
			{
				l = skip_whitespace(json, l);
				if (l >= json.length()) return json.length() + 1;
				if (json.charAt(l) == ']')
				{
					content[id].set_count(index - id - 1);
					return l + 1;
				}
				if (index != id + 1)     // not the first child in array?
				{
					if (json.charAt(l) != ',') return json.length() + 1;
					l++;
				}

				l = read(json, l, id, null);
				if (l >= json.length()) return json.length() + 1;
			}
		}
		else if (json.charAt(l) == '\"')  // value
		{
			StringBuilder info = new StringBuilder();
			l = unescape(json, l + 1, info);
			if (l >= json.length()) return json.length() + 1;
			content[index] = new JsonContent();
			content[index].set_desc(JSON_TYPE_VALUE, info.length(), JSON_FLAG_QUOTED, parent_id);
			content[index].name = name;
			content[index].info = info.toString();
			index++;

			return l + 1;
		}
		else if (unquoted(json.charAt(l))) // unquoted string
		{
			int k = l;
			while (++l < json.length() && unquoted(json.charAt(l)));

			// an unquoted string at the end of json is only accepted as the first item
			if (l < json.length() || index == 0)
			{
				content[index] = new JsonContent();
				content[index].set_desc(JSON_TYPE_VALUE, l - k, 0, parent_id);
				content[index].name = name;
				content[index].info = json.substring(k, l);
				index++;

				return l;
			}
		}
		return json.length() + 1;
	}

	// decoding JSON string, returns true if correct JSON is decoded, else false
	public boolean decode(String json)
	{
		index = 0;
		int l = read(json, 0, JSON_ID_ROOT, null);
		l = skip_whitespace(json, l);
		if (l == json.length()) return true;
		else return false;
	}

}
