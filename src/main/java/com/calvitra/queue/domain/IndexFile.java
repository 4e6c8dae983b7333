/*
 * A document as reported to the client in queue and indexing events: its id (null or -1 when not
 * stored yet), content hash, name, and the error text when it failed.
 */
package com.calvitra.queue.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexFile {
    private Long id;
    private String hash;
    private String name;
    private String error;
}
