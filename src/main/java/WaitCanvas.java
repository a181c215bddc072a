// Экран ожидания: показывает текст и подтекст
public class WaitCanvas extends javax.microedition.lcdui.Canvas{
    // Основной текст
    public String text = "";
    // Подтекст
    public String subText = "";

    public void setText(String text){
        this.text = text;
        // repaint only queues a paint, so several setText/setSubText calls in a row can end in a
        // single redraw.
        repaint();
    }
    public void setSubText(String subText){
        this.subText = subText;
        repaint();
    }
    // Конец ожидания: текущий экран не меняется, тексты сбрасываются
    public void hide(){
        // hide neither repaints nor changes the current screen, so the caller must show another
        // Displayable. Clearing the texts makes the next showing start blank.
        text = "";
        subText = "";
    }
    protected void paint(javax.microedition.lcdui.Graphics g){
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        int h = g.getFont().getHeight();
        // text sits one font height above the centre and subText starts at the centre, so the two
        // lines stack around the middle of the screen.
        g.drawString(text, getWidth() / 2, getHeight() / 2 - h, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
        g.drawString(subText, getWidth() / 2, getHeight() / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
    }
}
