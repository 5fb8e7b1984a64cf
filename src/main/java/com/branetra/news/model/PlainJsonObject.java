/*
 * Lets an object write itself as JSON to an output stream.
 */
package com.branetra.news.model;

import java.io.IOException;
import java.io.OutputStream;

public interface PlainJsonObject {
    void toJson(OutputStream outputStream) throws IOException;
}
