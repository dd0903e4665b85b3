/*
 * Runs the library end to end on one order. It builds the order as a map, marshals it to a
 * fixed-length record with the "order" layout, unmarshals that record, and converts the result
 * with the "order2invoice" rule. It then writes the invoice as JSON and as XML. The layout manager
 * and the rule manager share one handler, which maps each resource name to name.xml in the example
 * folder.
 */
import bxt.msgp.com.IRepositoryHandler;
import bxt.msgp.exception.MSGPException;
import bxt.msgp.manager.impl.CachedLayoutManager;
import bxt.msgp.manager.impl.CachedMappingRuleManager;
import bxt.msgp.mapping.MessageMappingFactory;
import bxt.msgp.marshal.MessageMarshallerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Marshals an order into a fixed-length record and back, maps it onto an invoice, and writes
 * that as JSON and XML. The layouts and rules are the XML files beside this one.
 */
public class Example {

	/**
	 * The caller's storage: each name is the file name.xml in one folder.
	 */
	static class FolderRepositoryHandler implements IRepositoryHandler {

		/**
		 * Folder that holds every resource file this handler reads, writes or deletes.
		 */
		private final File folder;

		FolderRepositoryHandler(File folder) {
			this.folder = folder;
		}

		private File file(String name) {
			return new File(this.folder, name + ".xml");
		}

		/**
		 * An IOException, such as a missing name.xml, is rethrown wrapped in MSGPException, and
		 * the reader is returned open.
		 */
		@Override
		public Reader read(String name) throws MSGPException {
			try {
				return Files.newBufferedReader(file(name).toPath(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new MSGPException(e);
			}
		}

		/**
		 * Files.write creates name.xml or truncates an existing one before writing the bytes.
		 */
		@Override
		public void write(String name, byte[] part) throws MSGPException {
			try {
				Files.write(file(name).toPath(), part);
			} catch (IOException e) {
				throw new MSGPException(e);
			}
		}

		/**
		 * deleteIfExists returns false for an absent file, so deleting a name that was never
		 * written is not an error.
		 */
		@Override
		public void delete(String name) throws MSGPException {
			try {
				Files.deleteIfExists(file(name).toPath());
			} catch (IOException e) {
				throw new MSGPException(e);
			}
		}
	}

	/**
	 * A LinkedHashMap keeps code ahead of qty in insertion order.
	 */
	private static Map<String, Object> line(String code, Object qty) {
		Map<String, Object> line = new LinkedHashMap<String, Object>();
		line.put("code", code);
		line.put("qty", qty);
		return line;
	}

	public static void main(String[] args) throws Exception {
		IRepositoryHandler handler = new FolderRepositoryHandler(new File("example"));
		MessageMarshallerFactory marshallers = new MessageMarshallerFactory(new CachedLayoutManager(handler));
		MessageMappingFactory mappings = new MessageMappingFactory(new CachedMappingRuleManager(handler));

		Map<String, Object> order = new LinkedHashMap<String, Object>();
		order.put("orderId", "A00001");
		order.put("customer", "Kim");
		order.put("count", 2);
		order.put("lines", Arrays.asList(line("COF", new BigDecimal("2.5")), line("TEA", 10)));

		ByteArrayOutputStream record = new ByteArrayOutputStream();
		// A fresh marshaller is created from the factory for each step, and the first argument
		// names the layout resource.
		marshallers.create("fixed").marshal("order", record, order, "UTF-8");
		System.out.println("fixed:     [" + record.toString("UTF-8") + "]");

		// Reads the record's bytes back with the same layout and charset that wrote them.
		Map<String, Object> read = marshallers.create("fixed").unmarshal("order",
				new ByteArrayInputStream(record.toByteArray()), "UTF-8");
		System.out.println("read back: " + read);

		// The input is the map read back, not the original order, so the invoice holds only what
		// survived the record.
		Map<String, Object> invoice = mappings.create().convert("order2invoice", read);
		System.out.println("mapped:    " + invoice);

		ByteArrayOutputStream json = new ByteArrayOutputStream();
		marshallers.create("json").marshal("invoice", json, invoice, "UTF-8");
		System.out.println("json:      " + json.toString("UTF-8"));

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The XML marshaller takes its root element from the single top-level key, so the invoice
		// is wrapped under "invoice".
		marshallers.create("xml").marshal("invoice", xml, Collections.<String, Object>singletonMap("invoice", invoice),
				"UTF-8");
		System.out.println("xml:       " + xml.toString("UTF-8"));
	}
}
