// Stand-in for Fabric Loader's EnvType (net.fabricmc.api.EnvType), written for this project's stand-in host.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
