package com.torvovio.activity;

/** Callback that opens the agent chat screen. */
public final class AgentChatOpenAction implements Runnable { @Override public void run() { AgentChatClient.open(); } }
