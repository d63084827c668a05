/*
 * Prints to standard output the Java source of a series of static trace write methods, one for
 * each signature string listed in main. Each letter of a signature chooses a parameter type and
 * the matching dos write call through two maps keyed by the same letters, and the letter's
 * position chooses the parameter name, so header and body use the same names. generateMethod joins
 * the header and the calls, wrapped in a null check, a lock and an IOException handler. The static
 * initializer fills the maps before main runs.
 */
package de.milanix.cs.st.adabu.util;

import java.util.HashMap;

/**
 * Prints the source code of the trace write methods for a fixed set of
 * parameter type signatures.
 */
public class WriteMethodGenerator {
  /**
   * Maps a signature letter to its Java parameter type; 'U' stands for String and is written with
   * writeUTF.
   */
  private static HashMap<Character, String> typeToTypeMap;

  private static HashMap<Character, String> typeToMethodMap;

  /**
   * Names exist only for positions 0 to 3, so a signature may have at most four letters; "IIII" is
   * the longest in main.
   */
  private static HashMap<Integer, String> indexToNameMap;

  static {
    createMappings();
  }

  private static void createMappings() {
    typeToTypeMap = new HashMap<Character, String>();
    typeToTypeMap.put('Z', "boolean");
    typeToTypeMap.put('B', "byte");
    typeToTypeMap.put('S', "short");
    typeToTypeMap.put('C', "char");
    typeToTypeMap.put('I', "int");
    typeToTypeMap.put('J', "long");
    typeToTypeMap.put('F', "float");
    typeToTypeMap.put('D', "double");
    typeToTypeMap.put('U', "String");

    typeToMethodMap = new HashMap<Character, String>();
    typeToMethodMap.put('Z', "writeBoolean");
    typeToMethodMap.put('B', "writeByte");
    typeToMethodMap.put('S', "writeShort");
    typeToMethodMap.put('C', "writeChar");
    typeToMethodMap.put('I', "writeInt");
    typeToMethodMap.put('J', "writeLong");
    typeToMethodMap.put('F', "writeFloat");
    typeToMethodMap.put('D', "writeDouble");
    typeToMethodMap.put('U', "writeUTF");

    indexToNameMap = new HashMap<Integer, String>();
    indexToNameMap.put(0, "one");
    indexToNameMap.put(1, "two");
    indexToNameMap.put(2, "three");
    indexToNameMap.put(3, "four");
  }

  public static void main(final String[] args) {
    StringBuffer methods = new StringBuffer();

    // Example: "IS" yields writeISEvent(byte eventId, int one, short two), whose body calls
    // writeInt(one) then writeShort(two); the empty signature yields writeEvent(byte eventId).
    String[] signatures = new String[] {"", "I", "J", "F", "B", "Z", "S", "C", "D",
        "U", "II", "IS", "IC", "IB", "IZ", "IF", "ID", "IJ", "IU", "III",
        "IIS", "IIC", "IIB", "IIZ", "IIF", "IID", "IIJ", "IIII",};

    for (String signature : signatures) {
      methods.append(generateMethod(signature));
      methods.append("\n");
    }

    System.out.println(methods);
  }

  private static String generateMethod(final String signature) {
    StringBuffer result = new StringBuffer();

    result.append(generateHeader(signature));
    // The generated method does nothing when dos is null, and on a write error it prints the
    // exception and exits with status -5.
    result.append("\t\tif (dos != null) {\n");
    result.append("\t\t\tsynchronized (lock) {\n");
    result.append("\t\t\t\ttry {\n");
    result.append("\t\t\t\t\twritePurgedObjects();\n");
    result.append(generateCalls(signature));
    result.append("\t\t\t\t} catch (IOException exception) {\n");
    result
        .append("\t\t\t\t\tSystem.out.println(\"An exception occured writing to the trace.\");\n");
    result.append("\t\t\t\t\tSystem.out.println(exception);\n");
    result
        .append("\t\t\t\t\texception.printStackTrace(System.out);\n");
    result.append("\t\t\t\t\tSystem.exit(-5);\n");
    result.append("\t\t\t\t}\n");
    result.append("\t\t\t}\n");
    result.append("\t\t}\n");
    result.append("\t}\n");

    return result.toString();
  }

  private static String generateCalls(final String signature) {
    StringBuffer result = new StringBuffer();

    // Every generated method first writes the event id and the current thread's object id, then
    // one value per parameter in signature order.
    result.append("\t\t\t\t\tdos.writeByte(eventId);\n");
    result
        .append("\t\t\t\t\tdos.writeInt(getObjectId(Thread.currentThread()));\n");

    for (int i = 0; i < signature.length(); i++) {
      char type = signature.charAt(i);
      String methodName = typeToMethodMap.get(type);
      String name = indexToNameMap.get(i);

      result.append("\t\t\t\t\tdos.").append(methodName).append("(")
          .append(name).append(");\n");
    }

    return result.toString();
  }

  private static String generateHeader(final String signature) {
    StringBuffer result = new StringBuffer(
        "\tprivate static void write").append(signature).append("Event(byte eventId");

    // The separator after eventId is added only when parameters follow; the loop leaves out the
    // comma after the last one.
    if (signature.length() > 0)
      result.append(", ");

    for (int i = 0; i < signature.length(); i++) {
      char type = signature.charAt(i);
      String typeString = typeToTypeMap.get(type);
      result.append(typeString);
      result.append(" ");

      String name = indexToNameMap.get(i);
      result.append(name);

      if (i != signature.length() - 1)
        result.append(", ");
    }

    result.append(") {\n");

    return result.toString();
  }
}
