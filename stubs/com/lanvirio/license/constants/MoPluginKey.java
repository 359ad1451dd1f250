package com.lanvirio.license.constants;

/**
 * Stand-in of the maker's licence library for running the plug-in without it: the products a key may
 * be for.
 */
public enum MoPluginKey {
    CONFLUENCE_REST
}
