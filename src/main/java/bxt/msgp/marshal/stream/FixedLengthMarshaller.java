/*
 * Converts between maps and fixed-width byte records described by named layouts: unmarshal reads
 * exactly each field's byte length from the stream, and marshal writes exactly that many bytes,
 * padding short values. Both directions walk a layout's fields in order through readValue or
 * writeValue, which dispatch on the field type. Reference fields recurse into the layout named by
 * their refId and become a nested map. A field with an array setting repeats; its count comes
 * either from a literal or from a field already in the map, so count fields must come before the
 * arrays they size.
 */
package bxt.msgp.marshal.stream;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.constants.MarshallerConstants;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.marshal.IMarshaller;
import bxt.msgp.marshal.layout.FieldProperty;
import bxt.msgp.marshal.layout.MessageProperty;
import bxt.msgp.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedLengthMarshaller implements IMarshaller {
	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Resolves both the top-level layout name and each reference field's refId to a field list.
	 */
	private final IResourceManager<MessageProperty> manager;

	public FixedLengthMarshaller(IResourceManager<MessageProperty> layoutManager) {
		this.manager = layoutManager;
	}

	/**
	 * A null or empty encoding falls back to the platform charset, and any exception other than
	 * MSGPException is wrapped so callers see one type.
	 */
	public Map<String, Object> unmarshal(String layoutName, InputStream in, String encoding) throws MSGPException {
		try {
			if (encoding == null || encoding.length() <= 0) {
				return _unmarshal(layoutName, Charset.defaultCharset().toString(), in);
			}
			return _unmarshal(layoutName, encoding, in);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	/**
	 * The linked map keeps fields in layout order. A non-array field whose decoded value is null,
	 * such as a blank date or number, is left out of the map, while null array elements stay in
	 * their list. An array with count zero reads no bytes and adds no key.
	 */
	private Map<String, Object> _unmarshal(String name, String encoding, InputStream in) throws Exception {
		Map result = new LinkedHashMap();
		MessageProperty property = this.manager.get(name);
		for (FieldProperty field : property.getFields()) {
			try {
				Object obj;
				if (field.getArray() == null) {
					obj = readValue(in, encoding, field);
					if (obj != null) {
						result.put(field.getName(), obj);
					}
				} else {
					// The count lookup sees only fields already read at this nesting level,
					// because result is the map still being built.
					long arrayCount = getArrayCount(field.getArray(), result);
					if (arrayCount > 0L) {
						List list = new ArrayList();
						for (int ix = 0; ix < arrayCount; ix++) {
							list.add(readValue(in, encoding, field));
						}
						result.put(field.getName(), list);
					} else if (arrayCount != 0L) {
						throw new MSGPException(String.format("Array Field value[%d] < 0, fieldName : %s ",
								arrayCount, field.getName()));
					}
				}
			} catch (Exception e) {
				// Failures, including those from nested reference layouts, are rewrapped with this
				// field's description, so a nested error carries a chain of field infos.
				throw new MSGPException(
						String.format("unmarshal error : field info = %s ", field.toString()), e);
			}
		}
		return result;
	}

	/**
	 * A literal count such as "3" is used directly and must be positive; the MSGPException for 0
	 * or less is not caught by the NumberFormatException handler. Any other text is treated as a
	 * field name: a missing value or empty string gives 0, and numeric types give their long
	 * value, so a count field that unmarshal read as BigDecimal 3 yields 3. Any other type throws.
	 */
	private long getArrayCount(String array, Map<String, Object> result) throws MSGPException {
		long cnt = 0;
		try {
			cnt = Long.parseLong(array);
			if (cnt <= 0L) {
				throw new MSGPException(String.format("Array Count [%d] < 0", cnt));
			}
		} catch (NumberFormatException e) {
			Object obj = result != null ? result.get(array) : null;
			if (obj == null) {
				cnt = 0L;
			} else if (obj instanceof Integer) {
				cnt = ((Integer) obj).longValue();
			} else if ((obj instanceof BigDecimal)) {
				cnt = ((BigDecimal) obj).longValue();
			} else if ((obj instanceof Long)) {
				cnt = ((Long) obj).longValue();
			} else if ((obj instanceof String)) {
				String value = (String) obj;
				if (value.isEmpty()) {
					value = "0";
				}
				cnt = Long.parseLong(value);
			} else {
				throw new MSGPException(String.format(
						"Fail to get Array Count, array field of Layout = %s, array field value = %s, type = %s ",
						array, obj.toString(), obj.getClass().toString()));
			}
		}
		return cnt;
	}

	private Object readValue(InputStream in, String encoding, FieldProperty field) throws Exception {
		// Reference is tested before the length check, so a reference field needs no length of its
		// own and consumes whatever its referenced layout reads.
		if ("reference".equals(field.getType())) {
			return _unmarshal(field.getRefId(), encoding, in);
		}
		if (field.getLength() <= 0) {
			throw new MSGPException(
					String.format("field's length must be bigger than 0 : info = %s ", field.toString()));
		}
		if ("string".equals(field.getType())) {
			return readString(in, encoding, field.getLength());
		}
		if ("number".equals(field.getType())) {
			return readNumber(in, encoding, field);
		}
		if ("boolean".equals(field.getType())) {
			return readBoolean(in, encoding, field);
		}
		if ("date".equals(field.getType())) {
			return readDate(in, encoding, field);
		}
		if ("binary".equals(field.getType())) {
			return readByteArray(in, field.getLength());
		}
		throw new MSGPException("Unknown Type : " + field.toString());
	}

	private Object readDate(InputStream in, String encoding, FieldProperty field) throws Exception {
		String dateString = readString(in, encoding, field.getLength());
		if (dateString == null || dateString.isEmpty()) {
			return null;
		}
		SimpleDateFormat format = getDateFormat(field.getFormat());
		return format.parse(dateString);
	}

	/**
	 * Each call builds a new formatter, so no parse or format state is shared between calls; a
	 * null pattern uses SimpleDateFormat's default locale pattern.
	 */
	private SimpleDateFormat getDateFormat(String pattern) {
		if (pattern == null) {
			return new SimpleDateFormat();
		}
		return new SimpleDateFormat(pattern);
	}

	private byte[] readByteArray(InputStream in, int len) throws MSGPException, IOException {
		if (len <= 0) {
			throw new MSGPException(String
					.format("Layout Error : The data length is required and greater than 0 (length : [%d]) ",
							len));
		}
		byte[] buf = new byte[len];
		// The buffer is filled by a single read call, and a short read, or -1 at end of stream,
		// throws rather than retrying.
		int readLen = in.read(buf);
		if (readLen != len) {
			throw new MSGPException(
					String.format("Insufficient data size : readLen [%d] < datalen = [%d] ",
							readLen, len));
		}
		return buf;
	}

	private String readString(InputStream in, String encoding, int len) throws MSGPException, IOException {
		// The bytes are decoded before StringUtils.rtrim is applied; when the result is empty,
		// readDate and readNumber return null.
		return StringUtils.rtrim(new String(readByteArray(in, len), encoding));
	}

	private Object readNumber(InputStream in, String encoding, FieldProperty field) throws MSGPException, IOException {
		String numberStr = readString(in, encoding, field.getLength());
		return changeNumberObject(numberStr, field.getLength(), field.getDecimal());
	}

	/**
	 * Surrounding spaces are trimmed before parsing, so "  12.50" gives BigDecimal 12.50. Text
	 * that is not a number throws NumberFormatException, which _unmarshal wraps.
	 */
	private Object changeNumberObject(String numberStr, int length, int decimal) {
		if ((numberStr == null) || (numberStr.isEmpty())) {
			return null;
		}
		return new BigDecimal(numberStr.trim());
	}

	private boolean readBoolean(InputStream in, String encoding, FieldProperty field)
			throws MSGPException, IOException {
		String buf = readString(in, encoding, field.getLength());
		String trueString = "true";
		if (field.getFormat() != null) {
			String[] boolFormat = parseBooleanFormat(field.getFormat());
			trueString = boolFormat[0];
		}
		// Only the first part of the format counts. With format "Y/N", "y" or "Y" gives true, and
		// any other text, including "N", gives false.
		if (trueString.equalsIgnoreCase(buf)) {
			return true;
		}
		return false;
	}

	private String[] parseBooleanFormat(String format) {
		return format.split("/");
	}

	/**
	 * Uses the same charset fallback and exception wrapping as unmarshal.
	 */
	public void marshal(String layoutName, OutputStream out, Map<String, Object> in, String encoding)
			throws MSGPException {
		try {
			if ((encoding != null) && (encoding.length() > 0)) {
				_marshal(layoutName, out, encoding, in);
			} else {
				_marshal(layoutName, out, Charset.defaultCharset().toString(), in);
			}
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	/**
	 * Mirrors _unmarshal field by field. Each field writes exactly its layout length, so the
	 * output size depends on the layout and the array counts, not on the lengths of the values.
	 */
	public void _marshal(String name, OutputStream out, String encoding, Map<String, Object> data) throws Exception {
		MessageProperty property = this.manager.get(name);
		for (FieldProperty field : property.getFields()) {
			try {
				// When data is null, every field is written as padding and every array counted by a
				// field has count zero.
				Object value = data != null ? data.get(field.getName()) : null;
				if (field.getArray() == null) {
					writeValue(out, encoding, field, value);
				} else {
					// Counts are read from data, so if the count field is absent from the map the
					// count is 0 and the array writes nothing.
					long arrayCount = getArrayCount(field.getArray(), data);
					if (arrayCount > 0L) {
						if (value == null) {
							for (int ix = 0; ix < arrayCount; ix++) {
								writeValue(out, encoding, field, null);
							}
						} else if ((value instanceof List)) {
							List<Object> list = (List) value;
							for (int ix = 0; ix < arrayCount; ix++) {
								if (ix < list.size()) {
									writeValue(out, encoding, field, list.get(ix));
								} else {
									writeValue(out, encoding, field, null);
								}
							}
						} else {
							// A single non-list value fills the first slot, and padding fills the
							// rest.
							writeValue(out, encoding, field, value);
							for (int ix = 1; ix < arrayCount; ix++) {
								writeValue(out, encoding, field, null);
							}
						}
					} else if (arrayCount != 0L) {
						throw new MSGPException("array Field value[" + arrayCount + "] < 0");
					}
				}
			} catch (Exception e) {
				throw new MSGPException("marshal error. field info=" + field.toString(), e);
			}
		}
	}

	private void writeValue(OutputStream out, String encoding, FieldProperty field, Object value) throws Exception {
		try {
			if ("reference".equals(field.getType())) {
				if ((value instanceof Map)) {
					_marshal(field.getRefId(), out, encoding, (Map) value);
				} else if (value != null) {
					throw new MSGPException(
							"unresolved type : Requried(Map) != Real(" + value.getClass().getName() + ")");
				} else {
					// A null nested map still writes the whole referenced layout as padding, which
					// keeps the record length.
					_marshal(field.getRefId(), out, encoding, null);
				}
			} else if (value == null) {
				// Missing numbers are filled with ZERO bytes; every other type, binary included,
				// is filled with WHITESPACE, repeated to the field length.
				if ("number".equals(field.getType())) {
					writePadding(out, field.getLength(), MarshallerConstants.ZERO);
				} else {
					writePadding(out, field.getLength(), MarshallerConstants.WHITESPACE);
				}
			} else if ("string".equals(field.getType())) {
				writeString(out, encoding, field, value);
			} else if ("number".equals(field.getType())) {
				writeNumber(out, encoding, field, value);
			} else if ("boolean".equals(field.getType())) {
				writeBoolean(out, encoding, field, value);
			} else if ("date".equals(field.getType())) {
				writeDate(out, encoding, field, value);
			} else if ("binary".equals(field.getType())) {
				writeBinary(out, field, value);
			} else {
				throw new MSGPException("Unknown Type : " + field.toString());
			}
		} catch (Exception e) {
			// Logs the failing field and value before rethrowing; _marshal then wraps the
			// exception with the field description.
			this.logger.info("[ MSGP-writevalue-Exception ] fieldName : {} , value: {}", field.getName(),
					String.valueOf(value));
			throw e;
		}
	}

	private void writeDate(OutputStream out, String encoding, FieldProperty field, Object value) throws Exception {
		if ((value instanceof Date)) {
			SimpleDateFormat format = getDateFormat(field.getFormat());
			String dateStr = format.format(value);
			writeBytes(out, dateStr.getBytes(encoding), field.getAlign(), field.getLength());
		} else {
			throw new MSGPException("unresolved type : Requried(Date) != Real(" + value.getClass().getName() + ")");
		}
	}

	private void writeBoolean(OutputStream out, String encoding, FieldProperty field, Object value)
			throws IOException, MSGPException {
		if ((value instanceof Boolean)) {
			Boolean data = (Boolean) value;
			String format = "true/false";
			if (field.getFormat() != null) {
				format = field.getFormat();
			}
			// The format must contain '/' so that index 1 exists for false. With "Y/N", true
			// writes "Y" and false writes "N", each aligned and padded to the field length.
			String[] booleanFormat = parseBooleanFormat(format);
			if (data.booleanValue()) {
				writeBytes(out, booleanFormat[0].getBytes(encoding), field.getAlign(), field.getLength());
			} else {
				writeBytes(out, booleanFormat[1].getBytes(encoding), field.getAlign(), field.getLength());
			}
		} else {
			throw new MSGPException("unresolved type : Requried(Boolean) != Real(" + value.getClass().getName() + ")");
		}
	}

	private void writeString(OutputStream out, String encoding, FieldProperty field, Object value)
			throws IOException, MSGPException {
		// The length check counts encoded bytes, not characters, so multibyte text fills a field
		// sooner.
		byte[] data = value.toString().getBytes(encoding);
		writeBytes(out, data, field.getAlign(), field.getLength());
	}

	private void writeBytes(OutputStream out, byte[] data, String align, int fieldLen) throws IOException, MSGPException {
		this.logger.debug("writeBytes = {}, {}, {}", new String(data), data.length, fieldLen);

		// Oversized data throws rather than being truncated.
		if (data.length > fieldLen) {
			this.logger.info("[ MSGPException ] field length [{}] < data length [{}] , DATA : [{}]",
					fieldLen, data.length, new String(data));
			throw new MSGPException(
					"buffer overflow : field length [" + fieldLen + "] < data length [" + data.length + "]");
		}
		// Right alignment pads before the data, and any other value pads after it: "AB" in a
		// 5-byte field gives "   AB" when right-aligned and "AB   " otherwise.
		boolean left = true;
		if ("right".equals(align)) {
			writePadding(out, fieldLen - data.length, MarshallerConstants.WHITESPACE);
			left = false;
		}
		out.write(data);
		if (left) {
			writePadding(out, fieldLen - data.length, MarshallerConstants.WHITESPACE);
		}
	}

	private void writePadding(OutputStream out, int len, byte padding) throws IOException {
		for (int ix = 0; ix < len; ix++) {
			out.write(padding);
		}
	}

	private void writeNumber(OutputStream out, String encoding, FieldProperty field, Object value)
			throws IOException, MSGPException {
		// Strings are parsed into BigDecimal; an empty string becomes null and is then formatted
		// as 0 below.
		if ((value instanceof String)) {
			value = changeNumberObject((String) value, field.getLength(), field.getDecimal());
		} else if ((!(value instanceof Integer)) && (!(value instanceof Long)) && (!(value instanceof Double))
				&& (!(value instanceof BigInteger)) && (!(value instanceof BigDecimal))) {
			throw new MSGPException(
					"unresolved type : Requried [number types] != Real [" + value.getClass().getName() + "]");
		}
		NumberFormat format = getNumberFormat(field);
		if (value == null) {
			value = 0;
		}
		// DecimalFormat rounds extra fraction digits half-even, so a BigDecimal 2.345 with two
		// decimals gives "2.34".
		String data = format.format(value);
		// the negative prefix adds a character; drop a leading zero so the value keeps the field length
		if (data.charAt(0) == '-' && data.charAt(1) == '0') {
			// With length 7 and decimal 2, -12.5 formats as "-0012.50", and this copy yields
			// "-012.50". A negative that uses every integer digit, such as -1234.5, has no leading
			// zero, stays eight bytes long and is rejected by writeBytes.
			char[] negativeValue = new char[data.length() - 1];
			negativeValue[0] = '-';
			int i = 2;
			for (int j = 1; i < data.length(); j++) {
				negativeValue[j] = data.charAt(i);

				i++;
			}
			data = new String(negativeValue);
		}
		writeBytes(out, data.getBytes(encoding), field.getAlign(), field.getLength());
	}

	private NumberFormat getNumberFormat(FieldProperty field) {
		return new DecimalFormat(getNumberPattern(field));
	}

	/**
	 * Without a format, this builds length zeros with '.' placed decimal+1 from the end, then adds
	 * a negative subpattern whose first character is '-': length 7 with decimal 2 gives
	 * "0000.00;-000.00". DecimalFormat takes only the '-' prefix from the negative part and reuses
	 * the positive digit counts, which is why writeNumber strips a zero.
	 */
	private String getNumberPattern(FieldProperty field) {
		if (field.getFormat() != null) {
			return field.getFormat();
		}
		char[] buf = new char[field.getLength()];
		for (int ix = 0; ix < buf.length; ix++) {
			buf[ix] = '0';
		}
		if (field.getDecimal() > 0) {
			buf[(buf.length - field.getDecimal() - 1)] = '.';
		}
		StringBuilder builder = new StringBuilder();
		builder.append(buf);
		builder.append(';');
		buf[0] = '-';
		builder.append(buf);
		return builder.toString();
	}

	/**
	 * Binary values are written raw, with no padding, so the array length must equal the field
	 * length exactly.
	 */
	private void writeBinary(OutputStream out, FieldProperty field, Object value) throws IOException, MSGPException {
		if ((value instanceof byte[])) {
			byte[] data = (byte[]) value;
			if (data.length != field.getLength()) {
				throw new MSGPException("binary field size is not equal : Field Size [" + field.getLength()
						+ "] < Data Size [" + data.length + "]");
			}
			out.write(data);
		} else {
			throw new MSGPException("unresolved type : Requried(byte[]) != Real(" + value.getClass().getName() + ")");
		}
	}
}
