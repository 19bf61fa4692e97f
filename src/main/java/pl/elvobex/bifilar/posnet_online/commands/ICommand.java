/*
 * Contract for device commands: byte-list form, flat byte array and command name.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.List;

public interface ICommand {
    List<Byte> get();
    byte[] getCmdBytes();
    String getCommand();
}
