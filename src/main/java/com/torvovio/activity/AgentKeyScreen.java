/*
 * Shows a fixed 500 by 300 panel where the player enters a DeepSeek API key for one agent. Its
 * labels and button states come from a JSON state object, which accept replaces whenever a
 * matching reply arrives. A typed key is checked against an sk- pattern, encrypted with RSA-OAEP
 * under the public key in the state's transport object, and sent through AgentKeyClient as a save
 * command. Continue, delete and close commands carry the same agentId and a fresh requestId. The
 * waiting flag blocks input and most buttons until accept clears it or 22 seconds pass.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

public final class AgentKeyScreen extends GuiScreen {
    /**
     * Last JSON received for this agent; its flow, agentId, ready, message and transport members
     * drive every label and button, and drawing and save also write message into it directly.
     */
    private JsonObject state;
    private GuiTextField input;
    private boolean reveal;
    /**
     * True from a sent save or delete until accept or the 22 second timeout; while set, typing,
     * field clicks and most buttons are ignored.
     */
    private boolean waiting;
    /**
     * Set by the first click on the delete button so that a second click is needed to send delete;
     * accept resets it.
     */
    private boolean deleteConfirm;
    /**
     * Time in milliseconds of the last save or delete, measured against the 22 second timeout.
     */
    private long submitted;
    /**
     * Layout values recomputed each frame: the panel is shrunk to fit and centred, and mx, my hold
     * the mouse in unscaled panel coordinates so hit tests use the same numbers as drawing.
     */
    private float scale = 1.0F;
    private float left;
    private float top;
    private int mx;
    private int my;

    public AgentKeyScreen(JsonObject state){this.state=state;}

    /**
     * A missing member, a JSON null or a non-primitive value throws inside get or getAsString and
     * yields the fallback instead.
     */
    private static String getString(JsonObject value,String name,String fallback){try{return value.get(name).getAsString();}catch(Exception ignored){return fallback;}}
    private boolean ready(){try{return state.get("ready").getAsBoolean();}catch(Exception ignored){return false;}}
    /**
     * Both flow and agentId must be equal; a missing member counts as an empty string on either
     * side, so two objects that both lack agentId match.
     */
    public boolean matches(JsonObject value){return getString(state,"agentId","").equals(getString(value,"agentId",""))&&getString(state,"flow","").equals(getString(value,"flow",""));}
    /**
     * Replacing the state also ends waiting and cancels a pending delete confirmation, so any
     * matching reply is taken as the answer to the last request.
     */
    public void accept(JsonObject value){state=value;waiting=false;deleteConfirm=false;}

    @Override
    public void func_73866_w_(){
        Keyboard.enableRepeatEvents(true);
        field_146289_q=PixelFontRenderer.create(field_146297_k,field_146289_q);
        // The geometry matches the masked box drawn by hand below; 183 equals the longest key the
        // save pattern accepts, sk- plus 180 characters.
        input=new GuiTextField(1,field_146289_q,28,126,352,26);
        input.func_146203_f(183);
        input.func_146195_b(true);
    }

    private void rect(int x,int y,int w,int h,int color){func_73734_a(x,y,x+w,y+h,color);}
    private void text(String value,int x,int y,int color){field_146289_q.func_78276_b(value,x,y,color);}
    private boolean hit(int x,int y,int w,int h){return mx>=x&&mx<x+w&&my>=y&&my<y+h;}

    private void button(int x,int y,int w,String label,boolean enabled){
        // The fill depends on enabled and hover state, and the label is centred by its measured
        // width with integer division.
        rect(x,y,w,26,enabled?(hit(x,y,w,26)?0xFF3B545A:0xFF273B43):0xFF252A30);
        rect(x,y,w,1,enabled?0xFF627983:0xFF3B4249);
        text(label,x+(w-field_146289_q.func_78256_a(label))/2,y+7,enabled?0xF4F3E8:0x7F8993);
    }

    /**
     * Draws at most two rows in total across all newline-separated parts, each row the longest
     * prefix that fits the width, and anything past the second row is dropped. A zero-length
     * prefix stops that part so the loop cannot spin.
     */
    private void lines(String value,int x,int y,int width,int color){
        int row=0;
        for(String part:value.split("\n")){
            String rest=part;
            while(!rest.isEmpty()&&row<2){
                String shown=field_146289_q.func_78269_a(rest,width);
                if(shown.isEmpty())break;
                text(shown,x,y+row*15,color);
                rest=rest.substring(shown.length());
                row++;
            }
        }
    }

    @Override
    public void func_73863_a(int mouseX,int mouseY,float partialTicks){
        // Scale never exceeds 1 and shrinks so the panel plus 8 pixels on each side fits; a 420 by
        // 270 window gives min(404/500, 254/300) = min(0.808, 0.847) = 0.808.
        scale=Math.min(1.0F,Math.min((field_146294_l-16.0F)/500,(field_146295_m-16.0F)/300));
        left=(field_146294_l-500.0F*scale)/2.0F;
        top=(field_146295_m-300.0F*scale)/2.0F;
        // Inverts the translate and scale applied below, so a mouse at left plus 100 times scale
        // maps to mx 100.
        mx=(int)((mouseX-left)/scale);
        my=(int)((mouseY-top)/scale);
        func_146276_q_();
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left,top,0.0F);
        GlStateManager.func_179152_a(scale,scale,1.0F);
        rect(0,0,500,300,0xF2181C22);
        rect(0,0,500,2,0xFF7AE5E5);
        text(getString(state,"flow","").equals("hire")?"创建伙伴 · DeepSeek 密钥":"伙伴的 DeepSeek 密钥",24,20,0xF4F3E8);
        button(448,14,28,"×",true);
        text("每位伙伴独立配置，费用由此 Key 对应的账户承担",28,49,0xBEC7CF);
        String agent=getString(state,"agentId","");
        String displayName=agent.equals("gpt")?"GPT":(agent.startsWith("worker-")?"你的雇佣伙伴":agent);
        text(displayName+" · "+(ready()?"已配置":"尚未配置"),28,78,ready()?0xA8E584:0xFFD886);
        text("DeepSeek API Key",28,106,0xF4F3E8);
        if(input!=null){
            if(reveal){
                input.func_146194_f();
            }else{
                // Masked view: only the trailing stars that fit in the box are drawn
                rect(28,126,352,26,0xFF0C1116);
                rect(28,126,352,1,input.func_146206_l()?0xFF7AE5E5:0xFF627983);
                String masked=String.join("",Collections.nCopies(input.func_146179_b().length(),"*"));
                int starWidth=field_146289_q.func_78256_a("*");
                // Shows as many stars as fit in 336 pixels; with a 6 pixel star that is 56, so a
                // 70 character key shows its last 56. The inner max guards a zero width, and an
                // empty field yields no stars.
                int visibleCount=Math.min(masked.length(),Math.max(1,336/Math.max(1,starWidth)));
                String visibleStars=masked.substring(masked.length()-visibleCount);
                text(visibleStars,34,134,0xF4F3E8);
                // The cursor toggles every 500 ms and is placed after the visible stars.
                if(input.func_146206_l()&&System.currentTimeMillis()/500L%2L==0L)text("_",34+field_146289_q.func_78256_a(visibleStars),134,0x7AE5E5);
            }
        }
        button(390,126,82,reveal?"隐藏":"显示",!waiting);
        // The timeout is checked only while drawing; once it passes, input is unblocked and a
        // retry message is written into the state.
        if(waiting&&System.currentTimeMillis()-submitted>22000L){
            waiting=false;
            state.addProperty("message","验证尚未得到确认，请稍后重试。");
        }
        lines(waiting?"正在连接 DeepSeek 验证，请稍候…":getString(state,"message","请输入完整 API Key，然后保存并验证。"),28,162,444,waiting?0x7AE5E5:0xFFD886);
        text("仅用于此伙伴；不进入聊天记录或伙伴记忆",28,196,0xBEC7CF);
        // Continue is enabled only while the field is empty, so a typed but unsaved key must be
        // saved or cleared first.
        boolean canSave=input!=null&&!input.func_146179_b().trim().isEmpty();
        button(28,216,200,waiting?"正在验证…":"保存并验证",!waiting&&canSave);
        button(240,216,232,getString(state,"flow","").equals("hire")?"创建伙伴":"进入对话",!waiting&&ready()&&!canSave);
        button(28,258,96,"取消",true);
        button(346,258,126,deleteConfirm?"确认删除":"删除已存密钥",ready()&&!waiting);
        GlStateManager.func_179121_F();
    }

    /**
     * Every command gets a new random requestId; callers add any action-specific members before
     * sending.
     */
    private JsonObject command(String action){
        JsonObject command=new JsonObject();
        command.addProperty("action",action);
        command.addProperty("agentId",getString(state,"agentId",""));
        command.addProperty("requestId",UUID.randomUUID().toString());
        return command;
    }

    private void save(){
        if(waiting||input==null)return;
        String value=input.func_146179_b().trim();
        // The whole trimmed value must be sk- followed by 20 to 180 letters, digits, underscores
        // or hyphens.
        if(!value.matches("sk-[A-Za-z0-9_-]{20,180}")){
            state.addProperty("message","请输入完整 API Key（以 sk- 开头），不要输入其他文字。");
            return;
        }
        try{
            // A missing transport object returns null here and is turned into an exception, so it
            // ends in the same catch as bad Base64 or an unusable key, which clears the field.
            JsonObject transport=state.getAsJsonObject("transport");
            if(transport==null)throw new IllegalStateException();
            PublicKey publicKey=KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(getString(transport,"publicKey",""))));
            Cipher cipher=Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // The digest and MGF1 are both SHA-256 with the default empty label; the receiver must
            // decrypt with these same parameters.
            cipher.init(Cipher.ENCRYPT_MODE,publicKey,new OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT));
            JsonObject command=command("save");
            command.addProperty("transportKeyId",getString(transport,"transportKeyId",""));
            command.addProperty("ciphertext",Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8))));
            // The plaintext is cleared from the field before sending, and waiting then blocks
            // further input until a reply or the timeout.
            input.func_146180_a("");
            value="";
            reveal=false;
            waiting=true;
            submitted=System.currentTimeMillis();
            AgentKeyClient.send(command);
        }catch(Exception ignored){
            input.func_146180_a("");
            reveal=false;
            state.addProperty("message","加密配置暂不可用，请关闭窗口后重试。");
        }
    }

    @Override
    protected void func_73864_a(int mouseX,int mouseY,int mouseButton){
        // Only the primary button acts; hit tests use mx and my from the last drawn frame, not the
        // raw arguments.
        if(mouseButton!=0)return;
        if(hit(448,14,28,26)||hit(28,258,96,26)){field_146297_k.func_147108_a(null);return;}
        if(hit(390,126,82,26)&&!waiting){reveal=!reveal;return;}
        if(hit(28,216,200,26)){save();return;}
        // These conditions repeat the draw-time enable rules, because disabled buttons are still
        // drawn and still receive clicks.
        if(hit(240,216,232,26)&&ready()&&!waiting&&input.func_146179_b().trim().isEmpty()){
            AgentKeyClient.send(command("continue"));
            return;
        }
        if(hit(346,258,126,26)&&ready()&&!waiting){
            // The first click only arms the confirmation and changes the label; the second click
            // sends delete.
            if(!deleteConfirm){deleteConfirm=true;return;}
            waiting=true;
            submitted=System.currentTimeMillis();
            AgentKeyClient.send(command("delete"));
            return;
        }
        // Clicks outside every button fall through to the field in panel coordinates.
        if(!waiting)input.func_146192_a(mx,my,mouseButton);
    }

    @Override
    protected void func_73869_a(char typedChar,int keyCode){
        if(keyCode==Keyboard.KEY_ESCAPE){field_146297_k.func_147108_a(null);return;}
        // Enter mirrors the buttons: an empty field continues when the key is ready, otherwise
        // save runs, and its own checks handle waiting and a bad format.
        if(keyCode==Keyboard.KEY_RETURN||keyCode==Keyboard.KEY_NUMPADENTER){
            if(input.func_146179_b().trim().isEmpty()){
                if(ready()&&!waiting)AgentKeyClient.send(command("continue"));
            }else save();
            return;
        }
        // Escape still closes while waiting, but all other keys are dropped.
        if(!waiting)input.func_146201_a(typedChar,keyCode);
    }

    @Override
    public void func_73876_c(){
        if(input!=null)input.func_146178_a();
    }

    @Override
    public void func_146281_b(){
        // Empties the field so the key text does not stay in the widget, then tells both clients
        // that this agent's screen is gone.
        Keyboard.enableRepeatEvents(false);
        if(input!=null)input.func_146180_a("");
        AgentKeyClient.send(command("close"));
        AgentChatClient.send("close",getString(state,"agentId",""),"",null,0L);
    }

    @Override
    public boolean func_73868_f(){return false;}
}
