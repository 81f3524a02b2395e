package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;

import java.util.Arrays;

/** A provider for tests that need no card: it answers each command with its data and 9000. */
final class EchoCard implements CardCommunicationProvider {
    private final String description;
    private final InterfaceType type;

    EchoCard(String description) {
        this(description, InterfaceType.CONTACTLESS);
    }

    EchoCard(String description, InterfaceType type) {
        this.description = description;
        this.type = type;
    }

    @Override
    public byte[] sendReceive(byte[] command) {
        byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + command[4]) : new byte[0];
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    @Override public boolean connectReader() { return true; }
    @Override public boolean disconnectReader() { return true; }
    @Override public boolean isReaderConnected() { return true; }
    @Override public boolean isCardPresent() { return true; }
    @Override public boolean connectCard() { return true; }
    @Override public boolean removeCard() { return true; }
    @Override public InterfaceType getInterfaceType() { return type; }
    @Override public long getPreviousCommandExecutionTime() { return 0; }
    @Override public String getDescription() { return description; }
}
