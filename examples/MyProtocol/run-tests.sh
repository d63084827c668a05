#!/bin/sh
# Test command of the example: runs the MyProtocol test suite. Its arguments are options of the
# JVM that runs the suite; they come after this script's own -cp, so a -cp among them wins.
# Exits 0 when the suite passes. The class path defaults to the example as 007_cli's build
# compiles it (subject and suite classes, JUnit); EXAMPLE_CP overrides it.
build=$(cd "$(dirname "$0")/../../007_cli/target/example" && pwd)
exec java -cp "${EXAMPLE_CP:-$build/classes:$build/lib/junit-4.13.2.jar:$build/lib/hamcrest-core-1.3.jar}" "$@" \
	org.junit.runner.JUnitCore de.milanix.cs.st.tautoko.examples.MyProtocolTest
