package kd.tmc.cff.spread.command.chain;

/**
 * Spread commands that belong together, sent in their order by execCommand.
 */
public interface CmdChain {

    void execCommand();
}
