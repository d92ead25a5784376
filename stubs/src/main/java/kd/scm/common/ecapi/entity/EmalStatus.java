package kd.scm.common.ecapi.entity;

import java.io.Serializable;

/**
 * Stand-in for the outside library's e-invoice file status of an e-commerce invoice. The project
 * only passes it around as the value type of a map keyed by invoice number.
 */
public class EmalStatus implements Serializable {
    private static final long serialVersionUID = 1L;
}
