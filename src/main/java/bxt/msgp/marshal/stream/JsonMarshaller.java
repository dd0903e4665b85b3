/*
 * Converts between maps and JSON text with one Jackson ObjectMapper, without consulting any
 * layout. The layout-name methods only choose a stream overload according to whether an encoding
 * was given. Every read ends in readValue and every write in writeValue, and any exception other
 * than MSGPException is wrapped in MSGPException.
 */
package bxt.msgp.marshal.stream;

import bxt.msgp.com.IResourceManager;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.marshal.IMarshaller;
import bxt.msgp.marshal.layout.MessageProperty;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMarshaller implements IMarshaller {
	final Logger logger = LoggerFactory.getLogger(getClass());
	final ObjectMapper mapper = new ObjectMapper();

	public JsonMarshaller(IResourceManager<MessageProperty> layoutManager) {
		// JSON floating-point numbers are read as BigDecimal, while integers still come back as
		// Jackson's integer types.
		this.mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
	}

	public Map<String, Object> unmarshal(InputStream in) throws MSGPException {
		try {
			// Without an encoding, the reader decodes with the platform default charset.
			return readValue(new InputStreamReader(in));
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	public Map<String, Object> unmarshal(InputStream in, String encoding) throws MSGPException {
		try {
			return readValue(new InputStreamReader(in, encoding));
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	/**
	 * The Reader already decodes characters, so encoding plays no part here.
	 */
	public Map<String, Object> unmarshal(Reader in, String encoding) throws MSGPException {
		try {
			return readValue(in);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	protected Map<String, Object> readValue(Reader in) throws Exception {
		// The JSON must be a top-level object; nested objects come back as maps and arrays as
		// lists.
		return this.mapper.readValue(in, LinkedHashMap.class);
	}

	public void marshal(OutputStream out, Map<String, Object> in) throws MSGPException {
		try {
			writeValue(new OutputStreamWriter(out), in);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	public void marshal(OutputStream out, String encoding, Map<String, Object> in) throws MSGPException {
		try {
			writeValue(new OutputStreamWriter(out, encoding), in);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	public void marshal(Writer out, Map<String, Object> in) throws MSGPException {
		try {
			writeValue(out, in);
		} catch (MSGPException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new MSGPException(e2);
		}
	}

	public void writeValue(Writer out, Map<String, Object> in) throws Exception {
		// With Jackson's default settings, the writer, and the stream beneath it, is flushed and
		// closed once the map is written.
		this.mapper.writeValue(out, in);
	}

	public Map<String, Object> unmarshal(String layoutName, InputStream in, String encoding) throws MSGPException {
		// Only null selects the platform charset; an empty encoding name reaches
		// InputStreamReader, fails as unsupported, and is wrapped in MSGPException.
		if (encoding != null) {
			return unmarshal(in, encoding);
		}
		return unmarshal(in);
	}

	public void marshal(String layoutName, OutputStream out, Map<String, Object> in, String encoding)
			throws MSGPException {
		if (encoding != null) {
			marshal(out, encoding, in);
		} else {
			marshal(out, in);
		}
	}
}
