package com.fenvolio.dm.common.config;

/**
 * Base interface of the per-package constants interfaces; it declares nothing of its own.
 */
public interface Constants {
}
